/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The connection to a browser's custom-tabs service, bound by package name. */
public class CustomTabsClient {
    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private final IBinder service;

    CustomTabsClient(IBinder service) {
        this.service = service;
    }

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    /** Warming up needs the browser's own protocol, which this device's browser does not speak. */
    public boolean warmup(long flags) {
        return false;
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        // This ignores the callback and asks no browser, unlike the library.
        return service != null && service.isBinderAlive() ? new CustomTabsSession() : null;
    }
}
