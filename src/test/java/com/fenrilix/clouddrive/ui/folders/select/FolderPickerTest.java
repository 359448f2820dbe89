/*
 * Drives the folder picker in Robolectric. The test seeds one managed share through the content
 * resolver and one folder through VirtualFilesDBA, then opens PickFolderActivity with a SEND
 * intent and steps from the shares list into that share's folders and back. The helpers read
 * whichever fragment sits in the fragment container and the RecyclerView with id folder_list,
 * which the test reads on both screens, so each assertion sees the screen shown at that moment.
 * Rows load asynchronously, so every step waits up to 5000 ms with TestSupport.idleUntil before it
 * asserts.
 */
package com.fenrilix.clouddrive.ui.folders.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.TestSupport;
import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.ui.acceptfiles.PickFolderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The shares list of the folder picker is a loader feeding a RecyclerView; a row click opens the
 * share's folders as a back-stack entry, and Back pops it.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

    @After
    public void reset() throws Exception {
        TestSupport.reset();
    }

    private static Fragment current(PickFolderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(PickFolderActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.folder_list);
    }

    private static String rowText(PickFolderActivity activity, int row, int textId) {
        // Reads a text view of a laid-out child row; getChildAt counts only rows already bound, so
        // the waits check getChildCount before any row is read.
        return ((TextView) list(activity).getChildAt(row).findViewById(textId)).getText().toString();
    }

    @Test
    public void aShareRowOpensItsFoldersAndBackReturnsToTheShares() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.logUser("ann@partnercloud.example", "pw");
        ContentValues share = new ContentValues();
        share.put("share_id", "s1");
        share.put("share_name", "Team");
        share.put("acl_type", 1);
        app.getContentResolver().insert(CloudDriveContract.ManagedShares.CONTENT_URI, share);
        RfVirtualFile folder = new RfVirtualFile();
        folder.shareId = "s1";
        // A parent equal to the share id puts the folder directly under the share, where the
        // folders list opened for s1 is expected to show it.
        folder.parentId = "s1";
        folder.internalName = "f1";
        folder.publicName = "Reports";
        folder.attributes = 16;
        VirtualFilesDBA.processVirtualFiles(app, Collections.singletonList(folder), null, null);

        // The picker is opened as a share target; the stream URI only has to be present, and the
        // test checks nothing about that file.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/a.txt"));
        PickFolderActivity activity = Robolectric.buildActivity(PickFolderActivity.class, send).setup().get();
        // Waits for the loader to deliver the single share row; asserting right after setup could
        // see an empty list.
        TestSupport.idleUntil(() -> list(activity) != null && list(activity).getChildCount() == 1, 5000);
        assertTrue(current(activity) instanceof SharesSelectFragment);
        assertEquals("Team", rowText(activity, 0, R.id.shareNameTV));

        list(activity).getChildAt(0).performClick();
        // Waiting on both the fragment type and one row avoids reading the shares list, which uses
        // the same folder_list id, before the folders arrive.
        TestSupport.idleUntil(() -> current(activity) instanceof FoldersSelectFragment
                && list(activity) != null && list(activity).getChildCount() == 1, 5000);
        assertEquals("s1", ((FoldersSelectFragment) current(activity)).getShareId());
        assertEquals("Reports", rowText(activity, 0, R.id.folderNameTV));

        activity.onBackPressed();
        TestSupport.idleUntil(() -> current(activity) instanceof SharesSelectFragment, 5000);
        // Back pops the back-stack entry instead of finishing the activity, so the picker stays
        // open on the shares list.
        assertFalse(activity.isFinishing());
    }
}
