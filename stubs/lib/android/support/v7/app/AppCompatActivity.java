/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds nothing to FragmentActivity, unlike the library's class, which installs an AppCompat
 * delegate.
 */
public class AppCompatActivity extends FragmentActivity {
}
