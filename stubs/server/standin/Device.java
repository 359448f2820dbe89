/* Stand-in for the device under Robolectric: its web browser, and the launching of each activity the app starts. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class Device {
    private static final ComponentName BROWSER = new ComponentName("standin.browser", "standin.browser.Browser");

    private Device() {
    }

    /** Installs a browser as AppAuth's BrowserSelector looks for one: it views http and https pages. */
    public static void installBrowser() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER.getPackageName();
        browser.signatures = new Signature[0];
        packages.installPackage(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addActivityIfNotPresent(BROWSER);
        packages.addIntentFilterForActivity(BROWSER, filter);
    }

    /** Where the page sends the browser: GETs it from the stand-in servers without following the redirect. */
    public static Uri redirect(Uri page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // A browser would follow this redirect and show the page; here only the first response is
        // fetched and its Location header taken, so no page is ever shown.
        connection.setInstanceFollowRedirects(false);
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /**
     * Launches each activity the app starts, in turn, until it starts one of the class last, whose
     * intent is returned unlaunched. The browser loads the pages it is asked to view and views
     * their redirects; an activity still running gets its intent as a new one. Each launched
     * activity is handed to shown.
     */
    public static Intent launchUntil(Class<? extends Activity> last, Consumer<Activity> shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ActivityController<? extends Activity>> running = new HashMap<>();
        ActivityController<? extends Activity> top = null;
        while (true) {
            Intent intent = nextStarted(app);
            String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            if (name.equals(BROWSER.getClassName())) {
                intent = new Intent(Intent.ACTION_VIEW, redirect(intent.getData())).addCategory(Intent.CATEGORY_BROWSABLE);
                name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            }
            if (top != null && top.get().isFinishing()) {
                // A finished activity goes as Android takes it: paused, stopped and destroyed.
                top.pause().stop().destroy();
            }
            if (name.equals(last.getName())) {
                return intent;
            }
            if (top != null && !top.get().isFinishing()) {
                top.pause().stop();
            }
            top = running.get(name);
            if (top != null && !top.get().isFinishing()) {
                top.newIntent(intent).resume();
            } else {
                top = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
                running.put(name, top);
            }
            shown.accept(top.get());
        }
    }

    /** The next activity the app starts, while the main looper's clock runs on. */
    private static Intent nextStarted(Application app) throws InterruptedException {
        for (int wait = 0; wait < 2000; wait++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }
}
