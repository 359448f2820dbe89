/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

/**
 * An activity that hosts support fragments and loaders: they follow its lifecycle, Back first
 * pops the fragment back stack, and results of activities a fragment started go to that fragment.
 */
public class FragmentActivity extends Activity {
    private static final String FRAGMENTS = "android:support:fragments";

    final FragmentManagerImpl fragments = new FragmentManagerImpl(this, null);
    private LoaderManagerImpl loaders;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaders == null) {
            loaders = new LoaderManagerImpl(fragments.state >= Fragment.STARTED);
        }
        return loaders;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragments.restore(savedInstanceState.getBundle(FRAGMENTS));
        }
        fragments.moveTo(Fragment.CREATED);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return fragments.inflate(parent, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.moveTo(Fragment.STARTED);
        if (loaders != null) {
            loaders.start();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.moveTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        fragments.moveTo(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FRAGMENTS, fragments.save());
    }

    @Override
    protected void onStop() {
        fragments.moveTo(Fragment.VIEW_CREATED);
        if (loaders != null) {
            loaders.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        fragments.moveTo(Fragment.INITIALIZING);
        if (loaders != null) {
            loaders.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!fragments.popBackStack()) {
            super.onBackPressed();
        }
    }

    /** A request code with a fragment's index above its low 16 bits goes to that fragment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = (requestCode >> 16) - 1;
        if (index < 0) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (index < fragments.active.size() && fragments.active.get(index) != null) {
            fragments.active.get(index).onActivityResult(requestCode & 0xffff, resultCode, data);
        }
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // Bits above the low 16 are dropped here and -1 still asks for a result; the library
        // throws for the first and starts plainly for the second.
        startActivityForResult(intent, ((fragment.index + 1) << 16) + (requestCode & 0xffff));
    }
}
