/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity activity;

    public final FragmentActivity getActivity() {
        return activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }
}
