/*
 * Exercises each file action end to end: a test opens an options, rename, create-folder, download
 * or share screen with Robolectric and triggers the action. It then polls with
 * TestSupport.idleUntil until the provider rows or the screen show what the server did. Setup
 * signs in and syncs, resolves the Documents share id, and registers an extra app for send intents
 * so that choosers have a target; teardown resets everything. Helpers look rows up by public name
 * through VirtualFilesDBA and answer DialogActivity confirmations. Some tests subscribe to the
 * Otto buses to watch downloads or to interrupt them.
 */
package com.fenrilix.clouddrive.ui.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.DownloadFileCancelRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileRequest;
import com.fenrilix.clouddrive.service.events.DownloadFileResponse;
import com.fenrilix.clouddrive.service.events.SafeClientApiSimpleAction;
import com.fenrilix.clouddrive.service.events.sync.StopSyncFilesProcessor;
import com.fenrilix.clouddrive.service.events.sync.SyncFilesRequest;
import com.fenrilix.clouddrive.ui.component.DialogActivity;
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity;
import com.fenrilix.clouddrive.ui.folders.options.OptionsActivity;
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity;
import com.fenrilix.clouddrive.ui.folders.options.ShareOptionsActivity;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The file actions, each from its screen through the app's services to the stand-in servers and
 * back into the provider and the screen, signed in as anna after a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Share id of Documents, read in signInAndSync once the sync has filled the managed shares;
     * the folder helpers use it as a parent id.
     */
    private String documents;

    @Before
    public void signInAndSync() throws Exception {
        TestSupport.signInAndSync(app, "anna@partnercloud.example");
        documents = shareId("Documents");
        // Another app that can take a file, for the choosers.
        ComponentName other = new ComponentName("org.example.viewer", "org.example.viewer.Take");
        // Registers a second activity that accepts ACTION_SEND and ACTION_SEND_MULTIPLE for any
        // MIME type, so the open-with and share paths have a handler to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    private String shareId(String name) {
        // Takes the first managed share with exactly this name; get() throws
        // NoSuchElementException if the sync did not bring it.
        return DatabaseHelpers.getAllManagedShares(app).stream()
                .filter(share -> share.shareName.equals(name)).findFirst().get().shareId;
    }

    /** The row of that name in the folder, or null. */
    private RfVirtualFile file(String parentId, String name) {
        return VirtualFilesDBA.getFilesByParentId(app, parentId).stream()
                .filter(file -> file.publicName.equals(name)).findFirst().orElse(null);
    }

    private RfVirtualFile welcome() {
        return file(documents, "Welcome.txt");
    }

    private RfVirtualFile summary() {
        // Finds the Reports folder in Documents, then uses its internal name as the parent id to
        // find Summary.txt inside it. If Reports is missing, this throws NullPointerException.
        return file(file(documents, "Reports").internalName, "Summary.txt");
    }

    /** A new folder in Documents, made on the server through the app's services. */
    private RfVirtualFile folder() throws Exception {
        // The random suffix keeps each folder name unique, because several tests create folders in
        // the same server data.
        String name = "Folder " + UUID.randomUUID();
        // Posts the create action on the background bus, then polls until the sync writes the row.
        // The final lookup returns that synced row with the fields the server assigned.
        BusProvider.getBBusInstance().post(new SafeClientApiSimpleAction(
                RfVirtualFile.createNewFolder(documents, documents, name), SafeClientApiSimpleAction.ACTION_CREATE));
        TestSupport.idleUntil(() -> file(documents, name) != null, 10000);
        return file(documents, name);
    }

    private ActivityController<OptionsActivity> options(RfVirtualFile file) throws Exception {
        ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class,
                OptionsActivity.createIntent(app, file.internalName, true)).setup();
        // The screen loads its file row asynchronously, and the actions below read that row, so
        // this waits for it.
        TestSupport.idleUntil(() -> options.get().getVirtualFile() != null, 5000);
        return options;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the confirmation the activity asked for with its OK button. */
    private static void confirm(Activity activity) {
        // Takes the confirmation intent the activity started for result, runs DialogActivity with
        // it and presses OK. It then hands the dialog's result code back to the activity as
        // Android would, with no data intent.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(DialogActivity.class, asked).setup().get();
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(activity).receiveResult(asked, shadowOf(dialog).getResultCode(), null);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reads the whole stream as text in the platform charset; the expected seed and
            // picture bytes are decoded the same way, so the strings compare equal.
            return new String(in.readAllBytes());
        }
    }

    private static String seed(String path) throws Exception {
        // Expected content comes from the seed folder, resolved relative to the directory the
        // tests run in.
        return new String(Files.readAllBytes(Paths.get("stubs/server/standin/shares/Documents", path)));
    }

    @Test
    public void optionsShowTheFileAndItsLockComesFromTheServer() throws Exception {
        ActivityController<OptionsActivity> controller = options(welcome());
        OptionsActivity options = controller.get();
        // The size label fills in after loading, and it must equal the seed file's length
        // formatted by FileUtils.readableFileSize.
        TestSupport.idleUntil(() -> text(options, R.id.sizeTV).equals(FileUtils.readableFileSize(seed("Welcome.txt").length())), 5000);
        assertEquals("Welcome.txt", text(options, R.id.titleTV));
        assertEquals(app.getString(R.string.options__cloud), text(options, R.id.tv_sync_status));

        // Locks and then unlocks: each tap toggles the lock on the server, and the row's isLocked
        // flag must follow before the screen is checked.
        for (boolean locked : new boolean[]{true, false}) {
            options.findViewById(R.id.btn_lock_file).performClick();
            TestSupport.idleUntil(() -> welcome().isLocked == locked, 10000);
            // Robolectric, unlike Android, does not tell the screen's observer of the file's own
            // URI about changes notified on the files' URI: the screen shows them when it resumes.
            controller.pause().resume();
            TestSupport.idleUntil(() -> text(options, R.id.btn_lock_file).equals(
                    app.getString(locked ? R.string.options__unlock_file : R.string.options__lock_file)), 5000);
            // While locked, the locked-by label shows the signed-in user; once unlocked, it shows
            // an empty string.
            assertEquals(locked ? "anna@partnercloud.example" : "", text(options, R.id.tv_locked_by));
        }
    }

    @Test
    public void renameGivesTheNewNameOnTheServerAndInTheFolder() throws Exception {
        // Renames a freshly created folder rather than a seed file, so other tests still find the
        // seed names.
        RfVirtualFile folder = folder();
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, RenameActivity.createIntent(
                app, folder.shareId, folder.internalName, folder.publicName, folder.parentId)).setup().get();
        String name = "Renamed " + UUID.randomUUID();
        ((EditText) rename.findViewById(R.id.edittext)).setText(name);
        rename.findViewById(R.id.okButton).performClick();

        TestSupport.idleUntil(rename::isFinishing, 10000);
        assertEquals(name, VirtualFilesDBA.getVirtualFile(app, folder.internalName).publicName);
    }

    @Test
    public void renameAndCreateFolderRefuseAnEmptyNameAndOneAlreadyInTheFolder() throws Exception {
        RfVirtualFile welcome = welcome();
        Activity rename = Robolectric.buildActivity(RenameActivity.class, RenameActivity.createIntent(
                app, welcome.shareId, welcome.internalName, welcome.publicName, welcome.parentId)).setup().get();
        Activity create = Robolectric.buildActivity(CreateFolderActivity.class,
                CreateFolderActivity.createIntent(app, documents, documents)).setup().get();
        // Each row holds the typed name, the error expected on the rename field and the error
        // expected on the create field. A blank name gets a different message on each screen,
        // while a name already used in Documents gets the same duplicate message on both.
        String[][] refused = {
                {"  ", app.getString(R.string.options__rename_cannot_be_empty), app.getString(R.string._cannot_be_empty)},
                {"Reports", String.format(app.getString(R.string.options__file_duplicate), "Reports"),
                        String.format(app.getString(R.string.options__file_duplicate), "Reports")}};
        for (String[] input : refused) {
            EditText renameName = rename.findViewById(R.id.edittext);
            renameName.setText(input[0]);
            rename.findViewById(R.id.okButton).performClick();
            EditText folderName = create.findViewById(R.id.edittext);
            folderName.setText(input[0]);
            create.findViewById(R.id.createFolderButton).performClick();

            assertEquals(input[1], String.valueOf(renameName.getError()));
            assertEquals(input[2], String.valueOf(folderName.getError()));
            // A refused name must leave both fields editable and both screens open, and the seed
            // file keeps its name.
            assertTrue(renameName.isEnabled() && folderName.isEnabled());
        }
        assertFalse(rename.isFinishing() || create.isFinishing());
        assertEquals("Welcome.txt", welcome().publicName);
    }

    @Test
    public void createFolderMakesItOnTheServerAndInTheFolder() throws Exception {
        Activity create = Robolectric.buildActivity(CreateFolderActivity.class,
                CreateFolderActivity.createIntent(app, documents, documents)).setup().get();
        String name = "New " + UUID.randomUUID();
        ((EditText) create.findViewById(R.id.edittext)).setText(name);
        create.findViewById(R.id.createFolderButton).performClick();

        TestSupport.idleUntil(create::isFinishing, 10000);
        // The result intent carries the public and internal names of the new folder, and they must
        // match the row the sync added.
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        assertEquals(name, result.getStringExtra("EXTRAS_FILE_NAME"));
        assertEquals(result.getStringExtra("EXTRAS_INTERNAL_NAME"), file(documents, name).internalName);
        assertFalse(file(documents, name).isFile);
    }

    @Test
    public void deleteTakesOneOrSeveralOffTheServerAndTheFolder() throws Exception {
        // First deletes one folder through the button and its confirmation, expecting
        // RESULT_CODE__DELETED. Then it deletes two folders through onDelete, which needs a single
        // confirmation for the whole list.
        RfVirtualFile one = folder();
        OptionsActivity options = options(one).get();
        options.findViewById(R.id.btn_delete).performClick();
        confirm(options);
        TestSupport.idleUntil(() -> options.isFinishing() && file(documents, one.publicName) == null, 10000);
        assertEquals(OptionsActivity.RESULT_CODE__DELETED, shadowOf(options).getResultCode());

        List<RfVirtualFile> several = Arrays.asList(folder(), folder());
        OptionsActivity host = options(several.get(0)).get();
        // The host screen was opened on the first folder only, yet onDelete takes the whole list.
        host.onDelete(several);
        confirm(host);
        TestSupport.idleUntil(() -> several.stream().allMatch(file -> file(documents, file.publicName) == null), 10000);
    }

    @Test
    public void publicLinkFromTheServerIsCopiedToTheClipboard() throws Exception {
        OptionsActivity options = options(welcome()).get();
        options.findViewById(R.id.btn_create_link).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link arrives asynchronously; the clip must be an https link whose last path segment
        // is made of hex digits and dashes.
        TestSupport.idleUntil(clipboard::hasPrimaryClip, 10000);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .matches("https://partnercloud\\.example/l/[-0-9a-f]+"));
        // Dismissing the dialog that reports the link closes the options screen as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertTrue(options.isFinishing());
    }

    @Test
    public void openWithAndShareDownloadWhatIsMissingAndHandTheFilesToAChooser() throws Exception {
        // A picture, whose preview Open with passes by.
        File photo = TestSupport.picture(app, "photo.png", 40, System.currentTimeMillis());
        // A picture not yet downloaded makes Open with go to a download, and then to a send
        // chooser.
        String picture = TestSupport.importFiles(app, "Documents", photo).get("photo.png").internalName;
        ActivityController<OptionsActivity> options = options(VirtualFilesDBA.getVirtualFile(app, picture));
        options.get().findViewById(R.id.btn_open).performClick();
        // For a file not yet on the device, Open with starts DownloadFileActivity. The test runs
        // that activity itself while the options screen is stopped.
        Intent download = nextStarted();
        assertEquals(DownloadFileActivity.class.getName(), download.getComponent().getClassName());
        options.pause().stop();
        Robolectric.buildActivity(DownloadFileActivity.class, download).setup();
        TestSupport.idleUntil(() -> VirtualFilesDBA.getVirtualFile(app, picture).downloaded
                && shadowOf(app).peekNextStartedActivity() != null, 10000);
        // The started activity is a chooser whose EXTRA_INTENT is the send intent; that intent's
        // stream must read back the original picture bytes.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        String photoBytes = new String(Files.readAllBytes(photo.toPath()));
        assertEquals(photoBytes, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // After returning, the options screen starts nothing more and shows the downloaded status.
        options.restart().resume();
        assertNull(nextStarted());
        TestSupport.idleUntil(() -> text(options.get(), R.id.tv_sync_status).equals(app.getString(R.string.options__downloaded)), 5000);

        // The downloaded file comes first, the one still to download last.
        options.get().onShare(Arrays.asList(VirtualFilesDBA.getVirtualFile(app, picture), summary()));
        // onShare first downloads the missing Summary.txt, then starts a chooser whose send intent
        // carries a list of stream URIs.
        TestSupport.idleUntil(() -> summary().downloaded && shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent chooser = nextStarted();
        ArrayList<Uri> uris = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> contents = new ArrayList<>();
        for (Uri uri : uris) {
            contents.add(read(uri));
        }
        // Sorting the contents makes the check independent of the order of the URIs.
        contents.sort(null);
        assertEquals(Arrays.asList(seed("Reports/Summary.txt"), photoBytes), contents);
    }

    @Test
    public void downloadStoresTheFileEncryptedAndOpensItAndCancelStopsIt() throws Exception {
        RfVirtualFile summary = summary();
        // Built but not yet set up, so the subscriber below is registered before the screen's
        // lifecycle posts the download request.
        ActivityController<DownloadFileActivity> cancelled = Robolectric.buildActivity(DownloadFileActivity.class,
                DownloadFileActivity.createIntent(app, summary, true, false));
        List<DownloadFileResponse> responses = new ArrayList<>();
        // Listens on the UI bus: the download request triggers a press of the screen's own cancel
        // button, and each response is collected.
        Object user = new Object() {
            @Subscribe
            public void on(DownloadFileRequest request) {
                // Cancel as soon as the download starts.
                cancelled.get().findViewById(R.id.cancel_button).performClick();
            }

            @Subscribe
            public void on(DownloadFileResponse response) {
                responses.add(response);
            }
        };
        BusProvider.getInstance().register(user);
        // Running the lifecycle here posts the request, and the cancel click happens while that
        // request is handled, so the activity is already finishing when setup returns.
        cancelled.setup();
        BusProvider.getInstance().unregister(user);
        assertTrue(cancelled.get().isFinishing());
        TestSupport.idleUntil(() -> !responses.isEmpty(), 10000);
        // A cancelled download answers with an exception, leaves the row not downloaded, and
        // leaves no file at the path FileUtils builds from the ids.
        assertNotNull(responses.get(0).getException());
        assertFalse(summary().downloaded);
        assertFalse(FileUtils.createFileFromIds(summary.shareId, summary.parentId, summary.internalName).exists());

        RfVirtualFile welcome = welcome();
        Robolectric.buildActivity(DownloadFileActivity.class, DownloadFileActivity.createIntent(app, welcome, true, false)).setup();
        TestSupport.idleUntil(() -> welcome().downloaded && shadowOf(app).peekNextStartedActivity() != null, 10000);
        byte[] stored = Files.readAllBytes(FileUtils.createFileFromIds(welcome.shareId, welcome.parentId, welcome.internalName).toPath());
        // The bytes stored on the device must differ from the seed bytes, while the stream handed
        // to the chooser decodes back to the seed text.
        assertFalse(Arrays.equals(seed("Welcome.txt").getBytes(), stored));
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(seed("Welcome.txt"), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void keepSyncedDownloadsTheFlaggedShareAndFolder() throws Exception {
        String team = shareId("Team");
        Activity shareOptions;
        // The share's row cannot be read while the test holds the database helper, so the first
        // tap comes before the share has loaded, and changes nothing.
        Method database = Class.forName("com.fenrilix.clouddrive.provider.CloudDriveDatabase").getMethod("getInstance", Context.class);
        database.setAccessible(true);
        synchronized (database.invoke(null, app)) {
            shareOptions = Robolectric.buildActivity(ShareOptionsActivity.class,
                    ShareOptionsActivity.createIntent(app, team)).setup().get();
            shareOptions.findViewById(R.id.iv_sync_status).performClick();
        }
        TestSupport.idleUntil(() -> text(shareOptions, R.id.titleTV).equals("Team"), 5000);
        // Gives any late effect of the first tap time to show before checking that the sync flag
        // stayed off.
        Thread.sleep(500);
        assertFalse(DatabaseHelpers.getShareSyncFlag(app, team));
        // The second tap comes after the share has loaded, so it sets the flag and the share's
        // Plan.txt gets downloaded.
        shareOptions.findViewById(R.id.iv_sync_status).performClick();
        TestSupport.idleUntil(() -> file(team, "Plan.txt").downloaded, 10000);

        OptionsActivity options = options(file(documents, "Reports")).get();
        // Flagging the Reports folder downloads what is inside it, but not Welcome.txt beside it
        // in Documents.
        options.findViewById(R.id.iv_sync_status).performClick();
        TestSupport.idleUntil(() -> summary().downloaded, 10000);
        assertFalse(welcome().downloaded);
    }

    /** Records, from now on, each download's response on the background bus. */
    private static List<DownloadFileResponse> downloadResponses() {
        // A CopyOnWriteArrayList, since the background bus may add responses on another thread
        // while the test reads the list.
        List<DownloadFileResponse> responses = new CopyOnWriteArrayList<>();
        BusProvider.getBBusInstance().register(new Object() {
            @Subscribe
            public void on(DownloadFileResponse response) {
                responses.add(response);
            }
        });
        return responses;
    }

    @Test
    public void stoppingTheFileSyncCancelsItsDownload() throws Exception {
        String welcome = welcome().internalName;
        List<String> cancelled = new CopyOnWriteArrayList<>();
        List<DownloadFileResponse> responses = downloadResponses();
        // Posts StopSyncFilesProcessor the moment the sync asks for Welcome.txt, and records the
        // internal name of each cancel request.
        BusProvider.getBBusInstance().register(new Object() {
            @Subscribe
            public void on(DownloadFileRequest request) {
                // Stop as soon as the sync asks for the file.
                if (request.getInternalName().equals(welcome)) {
                    BusProvider.getBBusInstance().post(new StopSyncFilesProcessor());
                }
            }

            @Subscribe
            public void on(DownloadFileCancelRequest request) {
                cancelled.add(request.getInternalName());
            }
        });
        // Only Welcome.txt is flagged, so the cancel list must hold exactly that one name.
        DatabaseHelpers.setVirtualFileSyncFlag(app, welcome, true);
        BusProvider.getBBusInstance().post(new SyncFilesRequest());
        TestSupport.idleUntil(() -> !responses.isEmpty(), 10000);
        assertEquals(Collections.singletonList(welcome), cancelled);
        assertNotNull(responses.get(0).getException());
        assertFalse(welcome().downloaded);
    }

    @Test
    public void aSyncDownloadTheServerRefusesIsNotAskedForAgainAtOnce() throws Exception {
        String welcome = welcome().internalName;
        // The server has moved on to a revision this device has not seen yet: it refuses the old one.
        ContentValues stale = new ContentValues();
        // Overwrites download_name through the provider, so the sync asks the server for a
        // revision it refuses.
        stale.put("download_name", "older-revision");
        app.getContentResolver().update(Uri.withAppendedPath(CloudDriveContract.VirtualFiles.CONTENT_URI, welcome),
                stale, null, null);
        List<DownloadFileResponse> responses = downloadResponses();
        DatabaseHelpers.setVirtualFileSyncFlag(app, welcome, true);
        BusProvider.getBBusInstance().post(new SyncFilesRequest());
        TestSupport.idleUntil(() -> !responses.isEmpty(), 10000);
        // A short wait lets any repeated request show up before the responses are counted.
        Thread.sleep(500);
        // Once for this request, and once more if the sync that signing in started was still running.
        assertTrue(responses.size() <= 2);
        assertNotNull(responses.get(0).getException());
    }
}
