/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.customtabs;

/** Browser navigation events; AppAuth never passes one. */
public class CustomTabsCallback {
}
