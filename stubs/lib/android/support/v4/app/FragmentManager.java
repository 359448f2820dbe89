/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

public abstract class FragmentManager {
    public abstract Fragment findFragmentById(int id);
}
