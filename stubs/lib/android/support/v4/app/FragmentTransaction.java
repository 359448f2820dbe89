/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

public abstract class FragmentTransaction {

    public abstract FragmentTransaction add(int containerViewId, Fragment fragment);

    public abstract FragmentTransaction add(int containerViewId, Fragment fragment, String tag);

    /** Adds a fragment without a view in the layout. */
    public abstract FragmentTransaction add(Fragment fragment, String tag);

    /** Removes every fragment in the container, then adds this one. */
    public abstract FragmentTransaction replace(int containerViewId, Fragment fragment);

    public abstract FragmentTransaction replace(int containerViewId, Fragment fragment, String tag);

    /** Back then undoes this transaction. */
    public abstract FragmentTransaction addToBackStack(String name);

    /** Runs the transaction later on the main thread, at the latest when the activity starts. */
    public abstract int commit();

    public abstract int commitAllowingStateLoss();
}
