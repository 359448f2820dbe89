/*
 * Robolectric tests that boot the application from the manifest and check two database paths. In
 * the first, a posted wipe request empties the virtual files table and is answered with exactly
 * one response. In the second, a repeated metadata sync of the same file renames it without
 * clearing its downloaded mark. Each test seeds rows through VirtualFilesDBA.processVirtualFiles
 * and reads them back through the content provider, and TestSupport.reset runs after each one so
 * the next test starts with fresh buses and singletons.
 */
package com.fenrilix.clouddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.provider.DatabaseHelpers;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.events.WipeDeviceRequest;
import com.fenrilix.clouddrive.service.events.WipeDeviceResponse;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBootTest {

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds a row at the top of share1, whose parent is the share itself; only the internal and
     * public names vary.
     */
    private static RfVirtualFile file(String internalName, String publicName) {
        RfVirtualFile file = new RfVirtualFile();
        file.shareId = "share1";
        file.parentId = "share1";
        file.internalName = internalName;
        file.publicName = publicName;
        return file;
    }

    private static int countFiles(Application app) {
        // Counts every row of the virtual files table, read through the provider.
        try (Cursor cursor = app.getContentResolver().query(CloudDriveContract.VirtualFiles.CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void bootsAsTheManifestMakesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CloudDriveApplication);

        VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(file("i1", "a.txt")), null, null);
        assertEquals(1, countFiles(app));

        final List<Object> responses = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void onWipe(WipeDeviceResponse response) {
                responses.add(response);
            }
        };
        // The listener is registered before the post so the response is not missed; idleUntil runs
        // the main looper, so a response delivered there can arrive.
        BusProvider.getInstance().register(listener);
        BusProvider.getInstance().post(new WipeDeviceRequest());
        TestSupport.idleUntil(() -> !responses.isEmpty(), 10000);
        BusProvider.getInstance().unregister(listener);
        // Exactly one response, and the row seeded above must be gone.
        assertEquals(1, responses.size());
        assertEquals(0, countFiles(app));
    }

    @Test
    public void metadataSyncKeepsTheDownloadedMark() {
        Application app = RuntimeEnvironment.getApplication();
        VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(file("i1", "a.txt")), null, null);
        DatabaseHelpers.updateDownloaded(app, "i1", true);

        // The same internal name i1 with a new public name must update the row in place: one row,
        // named b.txt, with downloaded still non-zero.
        VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(file("i1", "b.txt")), null, null);

        try (Cursor cursor = app.getContentResolver().query(CloudDriveContract.VirtualFiles.CONTENT_URI,
                new String[]{"public_name", "downloaded"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("b.txt", cursor.getString(0));
            assertTrue(cursor.getLong(1) != 0);
        }
    }
}
