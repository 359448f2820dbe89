/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A part of an activity's screen with its own lifecycle, driven by the FragmentManager that holds
 * it: attached and created, then its view, then started and resumed, and back down the same steps.
 */
public class Fragment implements ComponentCallbacks, View.OnCreateContextMenuListener {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    /** Slot in the manager's active list while active, -1 otherwise; it routes activity results. */
    int index = -1;
    int id;
    int containerId;
    String tag;
    boolean fromLayout;
    Bundle arguments;
    Bundle savedState;
    FragmentActivity activity;
    Fragment parent;
    FragmentManagerImpl manager;
    FragmentManagerImpl childManager;
    LoaderManagerImpl loaderManager;
    ViewGroup container;
    View view;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final String getString(int resId) {
        return activity.getString(resId);
    }

    public final Fragment getParentFragment() {
        return parent;
    }

    /** The manager of the fragments inside this one; they follow this fragment's state. */
    public final FragmentManager getChildFragmentManager() {
        if (childManager == null) {
            childManager = new FragmentManagerImpl(activity, this);
            childManager.moveTo(state);
        }
        return childManager;
    }

    public LoaderManager getLoaderManager() {
        if (loaderManager == null) {
            // Unlike the support library, which throws IllegalStateException for a fragment not
            // attached to an activity, this stub makes a loader manager even with no activity.
            loaderManager = new LoaderManagerImpl(state >= STARTED);
        }
        return loaderManager;
    }

    public void startActivity(Intent intent) {
        // With no activity this fails with a NullPointerException, where the support library
        // throws IllegalStateException.
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityFromFragment(this, intent, requestCode);
    }

    public void registerForContextMenu(View view) {
        view.setOnCreateContextMenuListener(this);
    }

    public void onAttach(Context context) {
        onAttach((Activity) activity);
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        activity.onCreateContextMenu(menu, v, menuInfo);
    }

    View performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    void performStart() {
        onStart();
        if (loaderManager != null) {
            loaderManager.start();
        }
    }

    void performStop() {
        onStop();
        if (loaderManager != null) {
            loaderManager.stop();
        }
    }

    void performDestroyView() {
        onDestroyView();
    }

    void performDestroy() {
        onDestroy();
        if (loaderManager != null) {
            loaderManager.destroy();
            loaderManager = null;
        }
    }
}
