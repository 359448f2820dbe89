/*
 * Keeps the upload queue and the matching virtual-file rows in step through the content provider.
 * addNewUpload and addUpdate each put a queue row and a virtual-file change into one batch.
 * getNextUpload hands out the queue row that sorts first by priority. removeUpload later reads the
 * virtual file's state to choose between deleting the row and returning it to the synced state,
 * then drops the queue row. Batch failures are only printed, so callers never learn that a write
 * did not happen.
 */
package com.fenrilix.clouddrive.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;

import java.util.ArrayList;
import java.util.Date;

public class UploadQueueDBA {
    //region Columns
    /* Need to update array order when columns are updated */
    private static final String[] UPLOAD_QUEUE_PROJECTION = {
            "share_id",
            "parent_id",
            "internal_name",
            "public_name",
            "file_size",
            "file_hash",
            "file_path",
            "creation_time"
    };
    //endregion

    //region Order By
    public static final String ORDER_BY__PRIORITY = "priority ASC, _id ASC";
    /**
     * The limit rides on the sort clause, so the query yields at most one row if the provider
     * passes the order text straight into its SQL.
     */
    private static final String ORDER_BY__PRIORITY_LIMITED = ORDER_BY__PRIORITY +
            " LIMIT 1";
    //endregion

    //region Selection
    private static final String SELECTION__UPLOAD_BY_INTERNAL_NAME = "internal_name=?";
    //endregion

    public static boolean existsUpload(Context context, String internalName) {
        ContentResolver resolver = context.getContentResolver();
        // The internal name is appended as a path segment, so the provider's URI matching picks
        // the row, not a selection string.
        Uri uri = CloudDriveContract.UploadQueue.CONTENT_URI.buildUpon().appendPath(internalName).build();
        Cursor uploadQueueCursor = resolver.query(
                uri,
                new String[]{"1"},
                null,
                null,
                null);

        boolean exists = false;
        // A null cursor is treated the same as no matching row.
        if (uploadQueueCursor != null && uploadQueueCursor.getCount() > 0) {
            exists = true;
        }

        if (uploadQueueCursor != null) {
            uploadQueueCursor.close();
        }

        return exists;
    }

    public static UploadDBO getNextUpload(Context context) {
        UploadDBO upload = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor uploadQueueCursor = resolver.query(
                CloudDriveContract.UploadQueue.CONTENT_URI,
                UPLOAD_QUEUE_PROJECTION,
                null,
                null,
                ORDER_BY__PRIORITY_LIMITED);

        // If the cursor is null or empty, upload stays null, so callers must handle a null result.
        if (uploadQueueCursor != null) {
            //there should only be at most 1
            while (uploadQueueCursor.moveToNext()) {
                // The loop keeps the last row read; with the limit in place that is the single
                // highest-priority, oldest-id entry.
                upload = new UploadDBO(uploadQueueCursor.getString(0),
                        uploadQueueCursor.getString(1),
                        uploadQueueCursor.getString(2),
                        uploadQueueCursor.getString(3),
                        uploadQueueCursor.getLong(4),
                        uploadQueueCursor.getString(5),
                        uploadQueueCursor.getString(6),
                        uploadQueueCursor.getLong(7));
            }

            uploadQueueCursor.close();
        }

        return upload;
    }

    /**
     * Queues a new version of a file that already exists, marking its virtual-file row as updating
     * in the same batch.
     */
    public static void addUpdate(Context context, UploadDBO upload) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        ContentValues uploadCV = upload.createContentValues();
        contentProviderOperations.add(ContentProviderOperation.newInsert(CloudDriveContract.UploadQueue.CONTENT_URI)
                .withValues(uploadCV).build());

        String[] selectionArgs = new String[1];
        // The same internal name keys both the queue row and the virtual-file update.
        selectionArgs[0] = upload.getInternalFileName();
        contentProviderOperations.add(ContentProviderOperation.newUpdate(CloudDriveContract.VirtualFiles.CONTENT_URI)
                .withValue("state", RfVirtualFile.STATE__UPDATING)
                .withSelection(VirtualFilesDBA.SELECTION__VIRTUAL_FILE_BY_INTERNAL_NAME, selectionArgs)
                .build());

        try {
            // On an exception the batch may not have been written, yet the method returns
            // normally.
            resolver.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, contentProviderOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an upload of a brand-new file and inserts its virtual-file row in the same batch.
     */
    public static void addNewUpload(Context context, UploadDBO upload) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        ContentValues uploadCV = upload.createContentValues();
        contentProviderOperations.add(ContentProviderOperation.newInsert(CloudDriveContract.UploadQueue.CONTENT_URI)
                .withValues(uploadCV).build());

        long now = new Date().getTime();
        // The creation time fills both creation_time and last_write_time, while last_access_time
        // gets the current clock.
        long creationTime = upload.getCreationTimeOrNow();
        ContentValues virtualFileCV = new ContentValues(12); //magic number
        virtualFileCV.put("share_id", upload.getShareId());
        virtualFileCV.put("internal_name", upload.getInternalFileName());
        virtualFileCV.put("tick", 0);
        virtualFileCV.put("parent_id", upload.getParentId());
        virtualFileCV.put("file_size", upload.getFileSize());
        virtualFileCV.put("public_name", upload.getPublicName());
        virtualFileCV.put("creation_time", creationTime);
        virtualFileCV.put("last_access_time", now);
        virtualFileCV.put("last_write_time", creationTime);
        // 32 has no 16 bit set, so readVirtualFile computes 32 & 16 = 0 and reports the new row as
        // a file, not a folder.
        virtualFileCV.put("attributes", 32);
        virtualFileCV.put("user", Settings.getInstance().getUserMail());
        // removeUpload checks for this state to recognise a row that exists only because of a
        // pending upload.
        virtualFileCV.put("state", RfVirtualFile.STATE__NOT_UPLOADED);
        contentProviderOperations.add(ContentProviderOperation.newInsert(CloudDriveContract.VirtualFiles.CONTENT_URI)
                .withValues(virtualFileCV).build());

        try {
            resolver.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, contentProviderOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static void removeUpload(Context context, String internalFileName) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
        // The virtual file is read before the batch is built; if it is missing, only the queue row
        // is deleted.
        RfVirtualFile virtualFile = VirtualFilesDBA.getVirtualFile(context, internalFileName);

        String[] selectionArgs = new String[1];
        selectionArgs[0] = internalFileName;
        if (virtualFile != null) {
            //If it is a new upload, it's also a new VirtualFile entry, so delete it
            //If it is an update upload, the file existed before, so set it's state to a previous one
            if (virtualFile.state == RfVirtualFile.STATE__NOT_UPLOADED) {
                contentProviderOperations.add(ContentProviderOperation.newDelete(CloudDriveContract.VirtualFiles.CONTENT_URI)
                        .withSelection(
                                VirtualFilesDBA.SELECTION__VIRTUAL_FILE_BY_INTERNAL_NAME,
                                selectionArgs)
                        .build());
            } else {
                contentProviderOperations.add(ContentProviderOperation.newUpdate(CloudDriveContract.VirtualFiles.CONTENT_URI)
                        .withValue("state", RfVirtualFile.STATE__SYNC)
                        .withSelection(
                                VirtualFilesDBA.SELECTION__VIRTUAL_FILE_BY_INTERNAL_NAME,
                                selectionArgs)
                        .build());
            }
        }
        // The queue row is deleted in every case, after the virtual-file operation in the same
        // batch.
        contentProviderOperations.add(ContentProviderOperation.newDelete(CloudDriveContract.UploadQueue.CONTENT_URI)
                .withSelection(
                        SELECTION__UPLOAD_BY_INTERNAL_NAME,
                        selectionArgs)
                .build());

        try {
            resolver.applyBatch(CloudDriveContract.CONTENT_AUTHORITY, contentProviderOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 0 when the cursor is null or has no rows.
     */
    public static int getPendingUploadsCount(Context context) {
        int count = 0;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor contentCursor = contentResolver.query(
                CloudDriveContract.UploadQueue.CONTENT_URI,
                context.getResources().getStringArray(R.array.sql_projection__count_all),
                null,
                null,
                null);

        if (contentCursor != null) {
            while (contentCursor.moveToNext()) {
                // Only the last row's value is kept, which is the single aggregate row when the
                // projection counts.
                count = contentCursor.getInt(0);
            }
            contentCursor.close();
        }

        return count;
    }
}
