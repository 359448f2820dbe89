/*
 * Robolectric tests that drive the app's wipe triggers and its pruning of old downloads end to
 * end. Three paths must wipe the device: a wipe flag at password login, a refresh token the server
 * refuses, and the alarm set from a chosen wipe date. A wipe is recognised by a WipeDeviceResponse
 * on the main bus, after which the file row and the root folder are gone and no user is logged in.
 * The fourth test keeps downloads for a week and expects only a file marked downloaded more than a
 * week ago to be removed on resume. The listener is registered before each test, and
 * TestSupport.reset clears the buses afterwards.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.events.WipeDeviceResponse;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainRequest;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.login.LoginActivity;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.squareup.otto.Subscribe;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** The wipe triggers and the removal of old downloads, which CleanupService carries out. */
@RunWith(RobolectricTestRunner.class)
public class CleanupServiceTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the bus listener and polled through idleUntil; being atomic, the write is seen by
     * the polling loop.
     */
    private final AtomicBoolean wiped = new AtomicBoolean();
    private final Object listener = new Object() {
        @Subscribe
        public void on(WipeDeviceResponse event) {
            wiped.set(true);
        }
    };

    @Before
    public void listen() {
        BusProvider.getInstance().register(listener);
    }

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /** A downloaded file: its row, marked downloaded at the given time, and its bytes. */
    private File download(String internalName, long downloaded) throws Exception {
        // The row goes in through the same path a metadata sync uses, and the downloaded column is
        // then stamped with the given time.
        RfVirtualFile row = new RfVirtualFile();
        row.shareId = "share1";
        row.parentId = "share1";
        row.internalName = internalName;
        row.publicName = internalName + ".txt";
        VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(row), null, null);
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        app.getContentResolver().update(CloudDriveContract.VirtualFiles.CONTENT_URI, values, "internal_name=?",
                new String[]{internalName});
        // The bytes are written where FileUtils places a file with these share, parent and
        // internal ids, so cleanup and wipe act on a real file.
        File file = FileUtils.createFileFromIds("share1", "share1", internalName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        return file;
    }

    private long downloaded(String internalName) {
        try (Cursor cursor = app.getContentResolver().query(CloudDriveContract.VirtualFiles.CONTENT_URI,
                new String[]{"downloaded"}, "internal_name=?", new String[]{internalName}, null)) {
            // A missing row gives -1, distinct from 0, which the pruning test reads as a cleared
            // downloaded mark.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private void assertWiped() throws Exception {
        // Waits up to 20 seconds for the response; the checks after it need the row deleted, the
        // root folder removed and the user logged out.
        TestSupport.idleUntil(wiped::get, 20000);
        assertEquals(-1, downloaded("a"));
        assertFalse(FileUtils.ROOT_FOLDER.exists());
        assertFalse(Settings.getInstance().isUserLogged());
    }

    @Test
    public void theServersWipeFlagAtLoginWipesTheDevice() throws Exception {
        // The activity is created before sign-in and before the download, so the login click is
        // what must trigger the wipe.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.signIn(app, "ben@partnercloud.example");
        download("a", System.currentTimeMillis());

        ((EditText) login.findViewById(R.id.et_email)).setText("ben@partnercloud.example");
        ((EditText) login.findViewById(R.id.et_password)).setText("Ben-2024");
        login.findViewById(R.id.loginButton).performClick();
        assertWiped();
    }

    @Test
    public void aRefusedRefreshTokenWipesTheDevice() throws Exception {
        TestSupport.signIn(app, "anna@partnercloud.example");
        TestSupport.logUser("anna@partnercloud.example", "Anna-2024");
        download("a", System.currentTimeMillis());
        AuthState state = AuthStateManager.getInstance(app).getCurrent();
        // A refresh elsewhere spends the refresh token the app holds.
        AtomicBoolean spent = new AtomicBoolean();
        // The callback sets the flag on success and on error alike, so the wait only marks the
        // exchange as finished.
        new AuthorizationService(app).performTokenRequest(state.createTokenRefreshRequest(),
                new ClientSecretBasic("secret"), (response, error) -> spent.set(true));
        TestSupport.idleUntil(spent::get, 10000);
        // The app's next token use must now refresh with the token that is already spent.
        state.setNeedsTokenRefresh(true);

        // This request needs a fresh token, and the refused refresh must lead to the wipe and
        // leave the state unauthorized.
        BusProvider.getInstance().post(new PrimaryDomainRequest("anna@partnercloud.example"));
        assertWiped();
        assertFalse(AuthStateManager.getInstance(app).getCurrent().isAuthorized());
    }

    @Test
    public void aWipeDateSetsTheAlarmAndTheTimedWipeLeavesNoneForTheNextBoot() throws Exception {
        TestSupport.logUser("anna@partnercloud.example", "Anna-2024");
        download("a", System.currentTimeMillis());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        shadowOf(browser).clickMenuItem(R.id.menu_item__autowipe);
        // Today, whose start has passed.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog posted; no wipe is expected yet, only a scheduled alarm.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wiped.get());
        // Firing the alarm starts TimedWipeIntentService, which Robolectric only records; building
        // the service from that intent and calling handleIntent runs the wipe on the test thread.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Robolectric.buildIntentService(TimedWipeIntentService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        assertWiped();

        // A boot broadcast after the wipe must schedule no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void keepingDownloadsAWeekRemovesOnResumeOnlyFilesOlderThanThat() throws Exception {
        // Eight and six days old, one on each side of the one-week limit.
        File old = download("old", System.currentTimeMillis() - 8 * DAY);
        File recent = download("recent", System.currentTimeMillis() - 6 * DAY);
        ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        // Picks the one-week option in the list that the menu item opens.
        TestSupport.choose(browser.get(), R.id.menu_item__keep_downloaded_files, Settings.KEEP_DOWNLOADED_FILES__ONE_WEEK);

        // Pruning is expected on resume, so a pause and resume cycle starts it.
        browser.pause().resume();
        // Waits until the old row's mark falls to 0, the cleared state, and then expects only the
        // old file to be deleted.
        TestSupport.idleUntil(() -> downloaded("old") == 0, 10000);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(downloaded("recent") > 0);
    }
}
