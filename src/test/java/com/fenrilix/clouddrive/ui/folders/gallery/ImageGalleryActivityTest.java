/*
 * Robolectric tests of the folder gallery screen. The first test imports three pictures, one from
 * now and two from 100 days ago. It builds the activity, waits until no picture is left to
 * download, and checks the grid's rows in both sort orders, including after a pause and resume. It
 * then picks two cells in share mode and checks that both go out in one ACTION_SEND_MULTIPLE
 * intent. The second test reads one large encrypted file twice at the same time through its stable
 * content URI and checks that both reads return the whole file.
 */
package com.fenrilix.clouddrive.ui.folders.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.db.ImageGalleryDBA;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.folders.gallery.items.GalleryItem;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * The gallery of a folder downloads its missing pictures and shows them in a grid under date
 * headers, newest or oldest first; several can be shared at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {
    /**
     * The Robolectric application; it serves as the context for sign-in, imports, the content
     * resolver and the package manager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /**
     * The grid's header titles and picture names, of the headers that take no margins (as wide as
     * the first row, a header) and of the pictures shown.
     */
    private static List<String> rows(RecyclerView grid) {
        List<String> rows = new ArrayList<>();
        // getList can be null before the adapter has data; the loop then adds nothing, so an
        // idleUntil that compares rows keeps waiting. Item i is paired with child i, which holds
        // only while the grid is scrolled to its top.
        List<GalleryItem> items = ((ImageGalleryWithHeadersAdapter) grid.getAdapter()).getList();
        for (int i = 0; items != null && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            View thumbnail = cell.findViewById(R.id.thumbnailIV);
            // Comparing with child 0 only works when child 0 is itself a header; in both orders
            // checked below the first row is a header.
            if (items.get(i).isHeader() && cell instanceof TextView && cell.getWidth() == grid.getChildAt(0).getWidth()) {
                rows.add(((TextView) cell).getText().toString());
            } else if (!items.get(i).isHeader() && thumbnail != null && thumbnail.isShown()) {
                rows.add(items.get(i).getVirtualFile().publicName);
            }
        }
        return rows;
    }

    @Test
    public void picturesOfThisWeekAndOlderDownloadUnderTheirHeadersInBothOrders() throws Exception {
        long now = System.currentTimeMillis();
        // 100 days is 100 × 24 × 60 × 60 × 1000 = 8,640,000,000 ms, which is past the int range;
        // the 100L keeps the product in long.
        long older = now - 100L * 24 * 60 * 60 * 1000;
        // LLLL is the standalone month name, so the expected header reads like "March 2021" in the
        // default locale; a time 100 days back can never fall under "This week".
        String month = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(new Date(older));
        TestSupport.signInAndSync(app, "anna@partnercloud.example");
        // old2 is 60000 ms, one minute, newer than old1, so the two pictures in the month group
        // have a fixed order in each direction.
        RfVirtualFile picture = TestSupport.importFiles(app, "Documents", TestSupport.picture(app, "new.png", 30, now),
                TestSupport.picture(app, "old1.jpg", 30, older), TestSupport.picture(app, "old2.png", 30, older + 60000)).get("new.png");
        ActivityController<ImageGalleryActivity> controller = Robolectric.buildActivity(ImageGalleryActivity.class,
                ImageGalleryActivity.createIntent(app, picture.parentId, "Gallery", true)).create();
        // The gallery asks for its missing pictures when created; they are in before it shows.
        TestSupport.idleUntil(() -> ImageGalleryDBA.getNextImageForDownload(app, picture.parentId) == null, 20000);
        ImageGalleryActivity activity = controller.start().resume().visible().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);

        // Newest first: "This week" holds new.png, and under the month header old2 comes before
        // old1 because it is one minute newer.
        List<String> newestFirst = Arrays.asList("This week", "new.png", month, "old2.png", "old1.jpg");
        TestSupport.idleUntil(() -> rows(grid).equals(newestFirst), 20000);
        // The categorization button flips the sort, so the month group now comes first and old1
        // precedes old2.
        activity.findViewById(R.id.ib_toolbar_action_categorization).performClick();
        List<String> oldestFirst = Arrays.asList(month, "old1.jpg", "old2.png", "This week", "new.png");
        TestSupport.idleUntil(() -> rows(grid).equals(oldestFirst), 20000);
        // Keeps the list instance so that the check after resume can tell that a new list was
        // built.
        List<GalleryItem> sorted = ((ImageGalleryWithHeadersAdapter) grid.getAdapter()).getList();
        controller.pause().resume();
        // The != compares references, so this passes only once resume has installed a fresh list
        // that is still oldest first; the chosen order must survive pause and resume.
        TestSupport.idleUntil(() -> ((ImageGalleryWithHeadersAdapter) grid.getAdapter()).getList() != sorted
                && rows(grid).equals(oldestFirst), 20000);

        ComponentName viewer = new ComponentName("org.example.viewer", "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "image/*"));
        activity.findViewById(R.id.ib_toolbar_action_share).performClick();
        // In the oldest-first grid, position 0 is the month header, 1 is old1.jpg, 2 is old2.png,
        // 3 is "This week" and 4 is new.png, so these taps select old1.jpg and new.png.
        for (int position : new int[]{1, 4}) {
            // The grid is laid out again after each tap, before the next.
            shadowOf(Looper.getMainLooper()).idle();
            grid.getChildAt(position).performClick();
        }
        activity.findViewById(R.id.shareButton).performClick();
        // The share is started directly, not through a chooser, as the asserted action shows.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // The last path segment of each stream URI is the picture's public name.
            shared.add(uri.getLastPathSegment());
        }
        // Sorting makes the check independent of the order the cells were tapped in.
        Collections.sort(shared);
        assertEquals(Arrays.asList("new.png", "old1.jpg"), shared);
    }

    private byte[] read(Uri uri) throws Exception {
        // try-with-resources closes the provider stream even if readAllBytes throws.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aPictureOpenedAgainWhileItsCopyIsWrittenIsReadWhole() throws Exception {
        TestSupport.logUser("anna@partnercloud.example", "Anna-2024");
        RfVirtualFile row = new RfVirtualFile();
        row.shareId = "share1";
        row.parentId = "share1";
        row.internalName = "large";
        row.publicName = "large.png";
        // Inserts one virtual file row whose share and parent are both share1, so its path has the
        // form share1/share1/large.
        VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(row), null, null);
        ContentValues values = new ContentValues();
        values.put("downloaded", System.currentTimeMillis());
        // Sets the downloaded column on the row matched by internal_name, so that the row reads as
        // already downloaded.
        app.getContentResolver().update(CloudDriveContract.VirtualFiles.CONTENT_URI, values, "internal_name=?", new String[]{"large"});
        // 20 << 20 is 20,971,520 bytes (20 MiB), so writing the plain copy takes long enough for
        // the second open to arrive while it is still being written.
        byte[] picture = new byte[20 << 20];
        File stored = FileUtils.createFileFromIds("share1", "share1", "large");
        stored.getParentFile().mkdirs();
        EncryptionUtils.encrypt(new ByteArrayInputStream(picture), new FileOutputStream(stored));
        // The stable URI's segments are share, parent, internal name and public name, the same ids
        // used for the stored file above.
        Uri uri = CloudDriveContract.VirtualFiles.CONTENT_URI_STABLE.buildUpon()
                .appendEncodedPath("share1/share1/large/large.png").build();

        // The first read runs on a common-pool thread; checked exceptions are wrapped so they can
        // pass through the lambda.
        CompletableFuture<byte[]> first = CompletableFuture.supplyAsync(() -> {
            try {
                return read(uri);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The second open comes as the first starts writing the plain copy.
        File copy = new File(FileUtils.getImageGalleryFolder(), "large");
        while (!copy.exists()) {
            Thread.yield();
        }
        // Both reads must return every byte, not the part of the copy written so far.
        assertEquals(picture.length, read(uri).length);
        // get blocks until the first read ends and rethrows any failure from it as an
        // ExecutionException.
        assertEquals(picture.length, first.get().length);
    }
}
