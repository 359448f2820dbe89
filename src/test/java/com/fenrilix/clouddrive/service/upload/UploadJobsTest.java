/*
 * Exercises the upload pipeline end to end under Robolectric. Documents picked in UploadActivity,
 * shared from another app into PickFolderActivity, taken with the camera or imported from the
 * media store are queued and sent in chunks over the app's HTTP client. Each result is then
 * checked in the local file table and on the server. MediaRows acts as the device media store and
 * is seeded per test through add, while the sync in signIn supplies the Reports folder that every
 * test uploads into. chunks hooks a network interceptor into the shared client to record each
 * Content-Range sent with the server's status, and to inject a failure or a stall at a chosen
 * chunk. assertUploaded is the common end check.
 */
package com.fenrilix.clouddrive.service.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.db.UploadQueueDBA;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.CancelUploadRequest;
import com.fenrilix.clouddrive.service.events.StopUploadService;
import com.fenrilix.clouddrive.service.events.sync.ImportNeedsPermission;
import com.fenrilix.clouddrive.service.events.sync.UploadFilesRequest;
import com.fenrilix.clouddrive.ui.acceptfiles.PickFolderActivity;
import com.fenrilix.clouddrive.ui.folders.BrowserFolderPath;
import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.folders.events.ItemClickedEvent;
import com.fenrilix.clouddrive.ui.folders.select.FoldersSelectFragment;
import com.fenrilix.clouddrive.ui.login.SplashScreenActivity;
import com.fenrilix.clouddrive.ui.upload.CameraActivity;
import com.fenrilix.clouddrive.ui.upload.UploadActivity;
import com.fenrilix.clouddrive.ui.upload.UploadFragment;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;

import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The upload jobs against the stand-in servers, signed in as anna. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered in signIn under the authority media. Tests add rows through it, and the import
     * test also writes to its db directly.
     */
    private MediaRows media;
    /**
     * Internal name of the Reports folder, looked up after the initial sync.
     */
    private String reports;

    /** The device's media store: rows of one table; a row's URI (…/{_id}) opens the file its _data names. */
    public static class MediaRows extends ContentProvider {
        /**
         * Created with a null path, so the database lives in memory and every test's provider
         * starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_added INTEGER, _size INTEGER)");
            return true;
        }

        Uri add(String name, byte[] bytes, long dateAdded) throws Exception {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(file.toPath(), bytes);
            ContentValues row = new ContentValues();
            row.put("_data", file.getPath());
            row.put("_display_name", name);
            row.put("date_added", dateAdded);
            row.put("_size", bytes.length);
            return ContentUris.withAppendedId(Uri.parse("content://media/external/file"), db.insert("media", null, row));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI ending in digits addresses one row, and its id is ANDed into the caller's
            // selection: .../file/3 with date_added>1000 also requires _id=3. A URI without an id
            // queries the whole table.
            if (uri.getLastPathSegment().matches("\\d+")) {
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
            }
            return db.query("media", projection, selection, args, null, null, order);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Resolves the row's _data path and opens that file read-only, whatever mode is asked
            // for. A row whose _data is null, like the import test's path-less row, makes new File
            // throw, so opening it fails.
            try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
                row.moveToFirst();
                return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        /**
         * Type lookup and writes through the resolver are not supported; they do nothing and
         * report null or zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void signIn() throws Exception {
        // Signs in and runs a first sync, so the Reports row exists for the lookup below.
        TestSupport.signInAndSync(app, "anna@partnercloud.example");
        // Registered under the authority media, which matches the URIs that add returns.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        // The bit test on attributes narrows the name match. value returns only the first row, or
        // null when none matches.
        reports = value("internal_name", "public_name=? AND attributes & 16 = 16", "Reports");
    }

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /**
     * Reads one column of the first matching virtual-file row, or null when none matches. It is
     * also called with count(*) as the column to count rows.
     */
    private String value(String column, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(CloudDriveContract.VirtualFiles.CONTENT_URI,
                new String[]{column}, selection, args, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Waits until the folder holds the file as the server's entry (stored encrypted as downloaded
     * when the app keeps a copy) and checks that the copy and the server hold these bytes.
     */
    private void assertUploaded(String parentId, String name, byte[] bytes, boolean keepsCopy) throws Exception {
        String selection = "parent_id=? AND public_name=?";
        try {
            // Waits for a row with state 0 and the full size, and, when keepsCopy, a nonzero
            // downloaded flag; for "next", for example, it waits for file_size=4. On timeout the
            // error is rethrown with the file's rows and the queue.
            TestSupport.idleUntil(() -> value("internal_name", selection + " AND state=0 AND file_size=?"
                    + (keepsCopy ? " AND downloaded<>0" : ""), parentId, name, String.valueOf(bytes.length)) != null, 20000);
        } catch (AssertionError e) {
            // Where the upload stopped: its rows and the queue.
            throw new AssertionError(e.getMessage() + " for " + name + ": " + rows(CloudDriveContract.VirtualFiles.CONTENT_URI,
                    "public_name=?", name) + " queue " + rows(CloudDriveContract.UploadQueue.CONTENT_URI, null));
        }
        // Exactly one row must exist, so the upload left no duplicate beside the server's entry,
        // and a new revision replaces its row rather than adding one.
        assertEquals("1", value("count(*)", selection, parentId, name));
        String shareId = value("share_id", selection, parentId, name);
        if (keepsCopy) {
            // The kept copy sits at the path built from share, parent and internal name and is
            // stored encrypted, so it must decrypt to exactly the uploaded bytes.
            File copy = FileUtils.createFileFromIds(shareId, parentId, value("internal_name", selection, parentId, name));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            EncryptionUtils.decrypt(new FileInputStream(copy), plain);
            assertArrayEquals(bytes, plain.toByteArray());
        }
        // Downloads the file straight from the server by its download_name with the current access
        // token, so the check does not go through the app's own download path.
        HttpURLConnection server = (HttpURLConnection) new URL("https://filecache01.partnercloud.example/api/shares/"
                + shareId + "/files/" + value("download_name", selection, parentId, name)).openConnection();
        server.setRequestProperty("Authorization", "bearer " + AuthStateManager.getInstance(app).getCurrent().getAccessToken());
        assertArrayEquals(bytes, server.getInputStream().readAllBytes());
    }

    /**
     * Dumps every column of the matching rows as text for the failure message.
     */
    private String rows(Uri uri, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
            return DatabaseUtils.dumpCursorToString(cursor);
        }
    }

    /** Picks the documents in the system picker that UploadActivity opens for the folder. */
    private void upload(String folderId, Uri... documents) throws Exception {
        // setup() takes the activity through create, start and resume. The picker button is
        // pressed only once the fragment reports its share id.
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, UploadActivity.createIntent(app, folderId))
                .setup().get();
        UploadFragment fragment = (UploadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestSupport.idleUntil(() -> fragment.getShareId() != null, 5000);
        // The click starts a document picker for result, which the code below answers in place of
        // a user.
        activity.findViewById(R.id.btn_existing_files).performClick();
        // The first URI creates the ClipData and each further one is added as an item, so one pick
        // returns every document.
        ClipData clip = ClipData.newRawUri("", documents[0]);
        for (int i = 1; i < documents.length; i++) {
            clip.addItem(new ClipData.Item(documents[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers RESULT_OK with the clip against the very intent the activity started, as the
        // picker would when it returns.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    @Test
    public void pickedDocumentsAreUploadedIntoTheFolderAndANewRevisionUpdatesItsName() throws Exception {
        upload(reports, media.add("upload-one.txt", "first file".getBytes(), 1), media.add("upload-two.txt", "second file".getBytes(), 1));
        assertUploaded(reports, "upload-one.txt", "first file".getBytes(), true);
        assertUploaded(reports, "upload-two.txt", "second file".getBytes(), true);
        String internalName = value("internal_name", "public_name=?", "upload-one.txt");

        upload(reports, media.add("upload-one.txt", "revised first file".getBytes(), 2));
        assertUploaded(reports, "upload-one.txt", "revised first file".getBytes(), true);
        assertEquals(internalName, value("internal_name", "public_name=?", "upload-one.txt"));
    }

    /** What happens on the upload thread once the server has answered a chunk. */
    private interface AfterChunk {
        /**
         * Declared to throw IOException, so that the action can fail the intercepted call as a
         * network error would.
         */
        void run() throws IOException;
    }

    /** Records each chunk the app sends (range and answer) and runs the action after the numbered one. */
    private List<String> chunks(int number, AfterChunk action) {
        // Added to the shared client's network interceptors, so it sees each request as sent and
        // stays for the rest of the test. Entries look like "bytes 0-102399/409600 202".
        List<String> chunks = new CopyOnWriteArrayList<>();
        ((CloudDriveApplication) app).getHttpClient().networkInterceptors().add(chain -> {
            String range = chain.request().header("Content-Range");
            Response response = chain.proceed(chain.request());
            // Requests without a Content-Range pass through unrecorded and do not count toward
            // number.
            if (range != null) {
                chunks.add(range + " " + response.code());
                // The action runs after the response has been received and recorded, so with
                // number 2 the server already holds the second chunk. If the action throws, the
                // app sees a failed request even though the server succeeded.
                if (chunks.size() == number) {
                    action.run();
                }
            }
            return response;
        });
        return chunks;
    }

    /** Records each chunk; after the first, the upload thread waits until it is interrupted. */
    private List<String> chunksHeldAfterTheFirst(CountDownLatch sent) {
        // Counting down first tells the test thread that a chunk was answered, and the sleep then
        // holds the upload thread long enough for the test to cancel or stop it. On interruption
        // the flag is set again so the upload code can see it.
        return chunks(1, () -> {
            sent.countDown();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Seeded with the size, so the same size always gives the same bytes and a failing run repeats
     * exactly.
     */
    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void anInterruptedUploadResumesFromTheServersPosition() throws Exception {
        // Throws after the second chunk's answer: the server keeps that chunk while the app sees a
        // reset connection.
        List<String> chunks = chunks(2, () -> {
            throw new SocketException("connection reset after the server took the chunk");
        });
        // 409600 bytes, which is more than one chunk; the cancel test's first chunk covers
        // 0-102399.
        byte[] bytes = randomBytes(400 * 1024);
        upload(reports, media.add("interrupted.bin", bytes, 1));
        assertUploaded(reports, "interrupted.bin", bytes, true);
        // A chunk sent after the break (again or from the start) is refused with the server's
        // position, and the upload ends from there; the chunk size adapts, so the position is read
        // from the chunks taken before the break.
        assertTrue(chunks.subList(2, chunks.size()).stream().anyMatch(chunk -> chunk.endsWith(" 400")));
        // Takes the end offset of the second recorded range. If it read "bytes
        // 102400-204799/409600 202", taken is 204799, and a final chunk "bytes
        // 204800-409599/409600 201" must appear.
        long taken = Long.parseLong(chunks.get(1).replaceAll("bytes \\d+-(\\d+)/.*", "$1"));
        assertTrue(chunks.contains("bytes " + (taken + 1) + "-409599/409600 201"));
    }

    @Test
    public void aCancelledUploadStopsAndLeavesTheQueue() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        List<String> chunks = chunksHeldAfterTheFirst(sent);
        upload(reports, media.add("cancelled.bin", randomBytes(400 * 1024), 1));
        // Returns once the first chunk is answered, while the upload thread is held in its sleep.
        sent.await(20, TimeUnit.SECONDS);
        // Cancels the head of the queue. The next asserts check that it left the queue and left no
        // file row.
        BusProvider.getBBusInstance().post(new CancelUploadRequest(UploadQueueDBA.getNextUpload(app)));
        assertNull(UploadQueueDBA.getNextUpload(app));
        assertNull(value("internal_name", "public_name=?", "cancelled.bin"));

        upload(reports, media.add("after-cancel.txt", "next".getBytes(), 1));
        assertUploaded(reports, "after-cancel.txt", "next".getBytes(), true);
        // Only the held first chunk of the cancelled file went out, answered 202, and the next
        // file went in one 4-byte chunk answered 201; the cancelled task sent nothing after
        // waking.
        assertEquals(Arrays.asList("bytes 0-102399/409600 202", "bytes 0-3/4 201"), chunks);
    }

    @Test
    public void aStoppedUploadSendsNothingMoreUntilUploadsAreAskedForAgain() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        List<String> chunks = chunksHeldAfterTheFirst(sent);
        byte[] bytes = randomBytes(400 * 1024);
        // Two files are queued, so the stop must hold back both the one in progress and the one
        // not yet started.
        upload(reports, media.add("stopped.bin", bytes, 1), media.add("queued.txt", "queued".getBytes(), 1));
        sent.await(20, TimeUnit.SECONDS);
        BusProvider.getBBusInstance().post(new StopUploadService());
        // A task that went on would send its next chunk after its one-second retry wait.
        Thread.sleep(2500);
        // Only the chunk sent before the stop is recorded.
        assertEquals(1, chunks.size());

        // Asking for uploads again must finish both the stopped file and the queued one.
        BusProvider.getBBusInstance().post(new UploadFilesRequest());
        assertUploaded(reports, "stopped.bin", bytes, true);
        assertUploaded(reports, "queued.txt", "queued".getBytes(), true);
    }

    /** The camera of Robolectric's shadows, whose pictures carry bytes. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * 3000 seeded bytes that the jpeg callback receives as the picture.
         */
        static final byte[] PICTURE = randomBytes(3000);

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls only the jpeg callback, at once, skipping shutter and raw, so the app saves
            // known bytes.
            jpeg.onPictureTaken(PICTURE, null);
        }
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void aTakenPictureIsUploadedAndAFailureToQueueOneShowsItsSnackbar() throws Exception {
        // Registers camera 0 so that the activity finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                CameraActivity.createIntent(app, value("share_id", "internal_name=?", reports), reports)).setup().get();
        activity.findViewById(R.id.captureIV).performClick();
        // Waits until a captured JPEG_ entry exists with a kept copy, then checks it by its
        // generated name.
        TestSupport.idleUntil(() -> value("public_name", "public_name LIKE 'JPEG_%' AND downloaded<>0") != null, 20000);
        assertUploaded(reports, value("public_name", "public_name LIKE 'JPEG_%'"), PictureCamera.PICTURE, true);

        File uploadFolder = FileUtils.getUploadFolder();
        // The upload folder is replaced by a plain file at the same path, so the next capture
        // cannot be queued. finally removes that file whatever the outcome.
        assertTrue(FileUtils.deleteDirectoryOrFile(uploadFolder) && uploadFolder.createNewFile());
        try {
            activity.findViewById(R.id.captureIV).performClick();
            TestSupport.idleUntil(() -> snackbar(activity) != null, 5000);
            // The snackbar names the generated file, so only its pattern can be matched.
            assertTrue(snackbar(activity).matches("Could not add JPEG_.*\\.jpg to the upload queue"));
        } finally {
            uploadFolder.delete();
        }
    }

    @Test
    public void filesSharedFromAnotherAppLandInTheChosenFolderAndSignedOutSharingLeadsToTheSplash() throws Exception {
        // The share id of the Reports row, which the code names Documents below.
        String documents = value("share_id", "internal_name=?", reports);
        RfVirtualFile share = new RfVirtualFile();
        share.internalName = share.shareId = documents;
        share.publicName = "Documents";
        // Puts the share root and then Reports on the browser path, so the picker opens in
        // Reports, as the next assert checks.
        BrowserFolderPath.getInstance().add(share);
        BrowserFolderPath.getInstance().add(VirtualFilesDBA.getVirtualFile(app, reports));
        byte[] first = randomBytes(1000);
        byte[] second = randomBytes(2000);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(media.add("shared-one.bin", first, 1), media.add("shared-two.bin", second, 1))));

        // ACTION_SEND_MULTIPLE with both media URIs in EXTRA_STREAM, as another app's share sends
        // them.
        PickFolderActivity picker = Robolectric.buildActivity(PickFolderActivity.class, send).setup().get();
        assertEquals(reports, ((FoldersSelectFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getParentId());
        picker.findViewById(R.id.newFolderButton).performClick();
        // The new-folder click starts CreateFolderActivity for result, which is built from that
        // intent, and its result is handed back to the picker.
        Intent newFolder = shadowOf(picker).getNextStartedActivityForResult().intent;
        CreateFolderActivity create = Robolectric.buildActivity(CreateFolderActivity.class, newFolder).setup().get();
        ((EditText) create.findViewById(R.id.edittext)).setText("Shared");
        create.findViewById(R.id.createFolderButton).performClick();
        // The create activity finishes once the folder is made, after a server round trip, hence
        // the long limit.
        TestSupport.idleUntil(create::isFinishing, 20000);
        shadowOf(picker).receiveResult(newFolder, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // The new folder's internal name comes from the result extras, and the picker must then
        // move into that folder.
        String shared = shadowOf(create).getResultIntent().getStringExtra("EXTRAS_INTERNAL_NAME");
        TestSupport.idleUntil(() -> shared.equals(((FoldersSelectFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getParentId()), 5000);
        // OK asks for the read permission; the permission is granted and the request answered as
        // the system would.
        picker.findViewById(R.id.okButton).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                shadowOf(picker).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertUploaded(shared, "shared-one.bin", first, true);
        assertUploaded(shared, "shared-two.bin", second, true);
        assertTrue(picker.isFinishing());

        // Once signed out, the same share intent must send the user to the splash screen and close
        // the picker.
        Settings.getInstance().logoutUser();
        PickFolderActivity signedOut = Robolectric.buildActivity(PickFolderActivity.class, send).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());
    }

    /** The text of the snackbar the activity shows, or null. */
    private static String snackbar(Activity activity) {
        // The snackbar is looked for as the last child of the content view. It is recognised by a
        // Snackbar in its tag, and its first child holds the message.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View bar = content.getChildAt(content.getChildCount() - 1);
        // Returns null when the last child is not such a bar.
        return bar.getTag() instanceof Snackbar ? ((TextView) ((ViewGroup) bar).getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void sharedFilesThatCannotBeQueuedEachShowTheirErrorInTurn() throws Exception {
        // Puts Reports on the browser path, so the shared files target it.
        BrowserFolderPath.getInstance().add(VirtualFilesDBA.getVirtualFile(app, reports));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(media.add("refused-one.bin", randomBytes(10), 1), media.add("refused-two.bin", randomBytes(20), 1))));
        File uploadFolder = FileUtils.getUploadFolder();
        // With the upload folder turned into a plain file, queuing each shared file fails.
        assertTrue(FileUtils.deleteDirectoryOrFile(uploadFolder) && uploadFolder.createNewFile());
        try {
            PickFolderActivity picker = Robolectric.buildActivity(PickFolderActivity.class, send).setup().get();
            picker.findViewById(R.id.okButton).performClick();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                    shadowOf(picker).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            TestSupport.idleUntil(() -> "Could not add refused-one.bin to the upload queue".equals(snackbar(picker)), 5000);
            // The second error waits behind the first, through a garbage collection.
            Thread.sleep(200);
            // Runs pending main-thread work so the queued second message can be shown.
            shadowOf(Looper.getMainLooper()).idle();
            System.gc();
            // Clicking the second child of the last bar dismisses the first message, and the next
            // one must then name refused-two.bin.
            ViewGroup content = picker.findViewById(android.R.id.content);
            ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
            assertEquals("Could not add refused-two.bin to the upload queue", snackbar(picker));
        } finally {
            uploadFolder.delete();
        }
    }

    @Test
    public void anImportTurnedOnInAFolderUploadsOnlyPicturesNewerThanTheLastImport() throws Exception {
        // Collects the permission requests that the import posts on the main bus.
        List<Object> needsPermission = new ArrayList<>();
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void on(ImportNeedsPermission event) {
                needsPermission.add(event);
            }
        });
        Settings settings = Settings.getInstance();
        // The last image import is set to 1000, so the row at 999 is older and must be skipped,
        // while the one at 1001 is newer and must be uploaded.
        settings.setLastImportedTimestamp(Settings.IMPORT_FILE_TYPE__IMAGE, 1000);
        media.add("before-import.jpg", randomBytes(500), 999);
        byte[] picture = randomBytes(600);
        media.add("after-import.jpg", picture, 1001);

        // The browser's resume asks for an import, which is off.
        ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        // Opens Reports in the browser, which is the folder the import will target.
        BusProvider.getInstance().post(new ItemClickedEvent(VirtualFilesDBA.getVirtualFile(app, reports)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, needsPermission.size());
        // Choosing image import turns it on, and without the read permission exactly one
        // ImportNeedsPermission is posted.
        TestSupport.choose(browser.get(), R.id.menu_item__import, Settings.IMPORT_FILE_TYPE__IMAGE);
        assertEquals(1, needsPermission.size());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission granted, the next resume runs the import.
        browser.pause().resume();
        // keepsCopy false: an imported file is checked on the server and in the table, without a
        // downloaded flag or a local copy.
        assertUploaded(reports, "after-import.jpg", picture, false);
        assertNull(value("internal_name", "public_name=?", "before-import.jpg"));
        // The stored timestamp moves to the date of the newest imported row, 1001.
        assertEquals(1001, settings.getLastImportedTimestamp(Settings.IMPORT_FILE_TYPE__IMAGE));

        // A row with no path, after a picture, ends that import with an error; the next one runs.
        media.add("taken.jpg", randomBytes(100), 1002);
        ContentValues noPath = new ContentValues();
        noPath.put("_display_name", "pending.jpg");
        noPath.put("date_added", 1003);
        // Inserted directly, so the row has no _data and opening it fails.
        long pending = media.db.insert("media", null, noPath);
        browser.pause().resume();
        // The import takes taken.jpg and stops at the path-less row, so the timestamp reaches 1002
        // and not 1003.
        TestSupport.idleUntil(() -> settings.getLastImportedTimestamp(Settings.IMPORT_FILE_TYPE__IMAGE) == 1002, 20000);
        // The path-less row is removed so that the next import does not hit it again.
        media.db.delete("media", "_id=?", new String[]{String.valueOf(pending)});
        byte[] later = randomBytes(700);
        media.add("later.jpg", later, 1004);
        // Resume is repeated on each poll until later.jpg's 1004 is recorded.
        TestSupport.idleUntil(() -> {
            browser.pause().resume();
            return settings.getLastImportedTimestamp(Settings.IMPORT_FILE_TYPE__IMAGE) == 1004;
        }, 20000);
        assertUploaded(reports, "later.jpg", later, false);

        // Choosing entry 0 of the import menu turns import off.
        TestSupport.choose(browser.get(), R.id.menu_item__import, 0);
        assertFalse(settings.isImportActivated());
    }
}
