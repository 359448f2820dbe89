/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.customtabs;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/** A session with the bound browser; this device's browser takes no hints, so none is accepted. */
public final class CustomTabsSession {
    CustomTabsSession() {
    }

    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }
}
