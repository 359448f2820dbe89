/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.customtabs;

import android.content.Intent;
import android.os.Bundle;

/** A VIEW intent that asks the browser to show the page in a custom tab of the given session. */
public final class CustomTabsIntent {
    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder(CustomTabsSession session) {
            Bundle extras = new Bundle();
            // Always null here; the library puts the session's binder.
            extras.putBinder(EXTRA_SESSION, null);
            intent.putExtras(extras);
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
