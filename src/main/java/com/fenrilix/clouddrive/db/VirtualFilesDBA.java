package com.fenrilix.clouddrive.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.provider.CloudDriveContract;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the virtual files table; readVirtualFile and the read helpers depend on the
 * exact column order of VIRTUAL_FILE_PROJECTION.
 */
public class VirtualFilesDBA {
    /** Defining columns that will be queried */
    // Only update when column names are updated
    public static final String[] VIRTUAL_FILE_PROJECTION = {
            "_id",
            "internal_name",
            "public_name",
            "attributes",
            "parent_id",
            "share_id",
            "downloaded",
            "creation_time",
            "last_write_time",
            "download_url",
            "download_name",
            "tick",
            "file_size",
            "last_access_time",
            "local",
            "user",
            "sync",
            "state",
            "locked",
            "locked_by"
    };

    // REGION Order by
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrderBy {
    }

    /**
     * LIMIT is placed inside the sort string because query() has no separate limit argument.
     */
    public static final String ORDER_BY__DB_ID__LIMITED = "_id LIMIT 1";
    public static final String ORDER_BY__CREATION_TIME_ASC = "creation_time ASC";
    public static final String ORDER_BY__CREATION_TIME_DESC = "creation_time DESC";
    public static final String ORDER_BY__LAST_WRITE_TIME_DESC = "last_write_time DESC";
    public static final String ORDER_BY__PUBLIC_NAME_ASC = "public_name COLLATE NOCASE ASC";
    /**
     * An attributes value with bit 16 set marks a folder; sorting on this boolean DESC puts
     * folders before files.
     */
    public static final String ORDER_BY__FOLDERS_FIRST_THEN_LAST_WRITE_DATE_DESC =
            "(attributes & 16 == 16) DESC,last_write_time DESC";
    public static final String ORDER_BY__FOLDERS_FIRST_THEN_PUBLIC_NAME_ASC =
            "(attributes & 16 == 16) DESC,public_name COLLATE NOCASE ASC";
    // ENDREGION Order By

    //region Selections
    public static final String SELECTION__VIRTUAL_FILE_BY_INTERNAL_NAME = "internal_name=?";
    public static final String SELECTION__VIRTUAL_FILE_BY_SEARCH_TERM = "public_name LIKE ?";
    /**
     * This starts with AND so it can be appended after SELECTION__VIRTUAL_FILE_BY_SEARCH_TERM, and
     * each use needs one more selection argument.
     */
    public static final String SELECTION__VIRTUAL_FILE_BY_SECONDARY_SEARCH_TERM = " AND public_name LIKE ?";
    public static final String SELECTION__ALL_IN_FOLDER = "parent_id=?";
    public static final String SELECTION__ONLY_FOLDERS_BY_PARENT_ID = "parent_id=? AND attributes & 16 = 16";
    /**
     * Needs exactly two selection arguments, one for each placeholder.
     */
    public static final String SELECTION__ALL_IN_FOLDER2 = "parent_id IN ( ?, ?) ";
    public static final String SELECTION__ONLY_FOLDERS_BY_PARENT_ID2 =
            "( parent_id IN ( ?, ?) ) AND attributes & 16 = 16";
    /**
     * Only rows with state 0 match, so files that are queued for upload in state 1 or 2 are left
     * out.
     */
    public static final String SELECTION__UPLOADS_EXCLUDED_BY_PARENT_ID = "parent_id=? AND state = 0";
    //endregion

    /** Return virtual file null if not found */
    public static RfVirtualFile getVirtualFile(Context context, String internalFileName) {
        RfVirtualFile virtualFile = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor vFilesCursor = resolver.query(
                CloudDriveContract.VirtualFiles.CONTENT_URI,
                VIRTUAL_FILE_PROJECTION, SELECTION__VIRTUAL_FILE_BY_INTERNAL_NAME,
                new String[]{internalFileName},
                null);

        // If several rows match, the last one read is returned.
        if (vFilesCursor != null) {
            while (vFilesCursor.moveToNext()) {//While should actually be an if, there's only 1
                virtualFile = readVirtualFile(vFilesCursor);
            }
            vFilesCursor.close();
        }

        return virtualFile;
    }

    /**
     * Returns true if some child of parentId has an internal name equal to its own parent id.
     */
    public static boolean externalSubshareExists(Context context, String parentId) {
        ContentResolver resolver = context.getContentResolver();

        final String[] selectionArgs = {parentId};

        Cursor vFilesCursor = resolver.query(
                CloudDriveContract.VirtualFiles.CONTENT_URI,
                VIRTUAL_FILE_PROJECTION,
                SELECTION__ALL_IN_FOLDER,
                selectionArgs,
                null);

        if (vFilesCursor != null) {
            while (vFilesCursor.moveToNext()) {
                RfVirtualFile file = readVirtualFile(vFilesCursor);
                if (file.internalName.equals(file.parentId)) {
                    // The cursor is closed before the early return; without this it would stay
                    // open.
                    vFilesCursor.close();
                    return true;
                }
            }
            vFilesCursor.close();
        }

        return false;
    }

    public static List<RfVirtualFile> getFilesByParentId(Context context, String parentId) {
        List<RfVirtualFile> list = new ArrayList<RfVirtualFile>();
        ContentResolver resolver = context.getContentResolver();

        final String[] selectionArgs = {parentId};

        Cursor vFilesCursor = resolver.query(
                CloudDriveContract.VirtualFiles.CONTENT_URI,
                VIRTUAL_FILE_PROJECTION,
                SELECTION__ALL_IN_FOLDER,
                selectionArgs,
                null);

        if (vFilesCursor != null) {
            while (vFilesCursor.moveToNext()) {
                RfVirtualFile row = readVirtualFile(vFilesCursor);
                list.add(row);
            }
            vFilesCursor.close();
        }

        return list;
    }

    // Shortcut without replacement ids
    public static long processVirtualFiles(Context context, List<RfVirtualFile> fileHeaders) {
        // With null replacements, every row keeps its own share_id and parent_id.
        return processVirtualFiles(context, fileHeaders, null, null);
    }

    /**
     * Inserts provided files to database, return last file tick
     * If a file is marked as deleted, its row and local copy are removed instead
     * WARNING: This ignores dependency among files. If you want to save a folder structure
     * this method will not do the job.  Make sure to use the root id as replacement parent id
     * and execute for one level of folders at a time.
     *
     * @param context          Context for content provider access
     * @param fileHeaders      Structure of files and folders to be stored
     * @param replacementId    Optional share id stored for all fileHeaders instead of their own
     * @param replacementIdKey Optional parent id stored for files whose parent is their share root
     */
    public static long processVirtualFiles(Context context, List<RfVirtualFile> fileHeaders,
                                           String replacementId, String replacementIdKey) {
        // Stays 0 when fileHeaders is empty, and the final bulkInsert then receives an empty
        // array.
        long lastTick = 0;
        ContentResolver resolver = context.getContentResolver();
        List<ContentValues> batchProvider = new ArrayList<ContentValues>(50);
        int batchProviderIndex = 0;

        for (RfVirtualFile file : fileHeaders) {
            if (!file.deleted) {
                final int VIRTUAL_FILES_COUNT = 20; // approx (magic number)
                ContentValues newFileValues = new ContentValues(VIRTUAL_FILES_COUNT);
                // An empty replacementId is handled like null, but replacementIdKey below is
                // checked only for null.
                if (replacementId != null && !replacementId.isEmpty()) {
                    newFileValues.put("share_id", replacementId);
                } else {
                    newFileValues.put("share_id", file.shareId);
                }
                newFileValues.put("download_url", file.uploadUrl);
                newFileValues.put("download_name", file.uploadName);
                newFileValues.put("internal_name", file.internalName);
                newFileValues.put("tick", file.tick);
                // Only files whose parent is their share root get re-parented. For example, with
                // shareId "S" and parentId "S", the row is stored with parent_id equal to
                // replacementIdKey.
                if (replacementIdKey != null && file.shareId.equals(file.parentId)) {
                    newFileValues.put("parent_id", replacementIdKey);
                } else {
                    newFileValues.put("parent_id", file.parentId);
                }
                newFileValues.put("file_size", file.fileSize);
                newFileValues.put("public_name", file.publicName);
                newFileValues.put("creation_time", file.creationTime);
                newFileValues.put("last_access_time", file.lastAccessTime);
                newFileValues.put("last_write_time", file.lastWriteTime);
                newFileValues.put("attributes", file.attributes);
                newFileValues.put("local", file.local);
                newFileValues.put("user", file.user);
                newFileValues.put("locked", file.isLocked);
                newFileValues.put("locked_by", file.lockedBy);
                batchProvider.add(newFileValues);
                batchProviderIndex++;
            } else {
                // Deleted entries are removed right away, each in its own call; inserts buffered
                // so far are written first, so an earlier entry of the same name cannot come back
                // after its delete.
                if (batchProviderIndex > 0) {
                    resolver.bulkInsert(
                            CloudDriveContract.VirtualFiles.CONTENT_URI,
                            batchProvider.toArray(new ContentValues[batchProvider.size()]));
                    batchProvider.clear();
                    batchProviderIndex = 0;
                }
                Uri row = Uri.withAppendedPath(
                        CloudDriveContract.VirtualFiles.CONTENT_URI,
                        file.internalName);
                resolver.delete(row, null, null);
                FileUtils.deleteDirectoryOrFile(
                        FileUtils.createFileFromIds(file.shareId, file.parentId, file.internalName));
            }

            // This is overwritten on every file, so the result is the last file's shareTick plus
            // 1, not the largest tick seen.
            lastTick = file.shareTick + 1;
            final int bulkInsertMax = 50; // magic number
            // Flushes after every 50 buffered inserts. For example, 120 live files give bulk
            // inserts of 50, 50 and then 20 after the loop.
            if (batchProviderIndex == bulkInsertMax) {
                resolver.bulkInsert(
                        CloudDriveContract.VirtualFiles.CONTENT_URI,
                        batchProvider.toArray(new ContentValues[batchProvider.size()]));
                batchProvider.clear();
                batchProviderIndex = 0;

                try { // brief pause between bulk inserts
                    // On interrupt the flag is set again for the caller, and the loop goes on
                    // inserting.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
        resolver.bulkInsert(
                CloudDriveContract.VirtualFiles.CONTENT_URI,
                batchProvider.toArray(new ContentValues[batchProvider.size()]));

        return lastTick;
    }

    /**
     * The selection comes from a string resource; the sort string limits the result to the row
     * with the lowest _id.
     */
    public static RfVirtualFile getNextFileForSync(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor vFilesCursor = resolver.query(
                CloudDriveContract.VirtualFiles.CONTENT_URI,
                VIRTUAL_FILE_PROJECTION,
                context.getString(R.string.sql_selection__files_to_sync),
                null,
                ORDER_BY__DB_ID__LIMITED);

        RfVirtualFile virtualFile = null;
        if (vFilesCursor != null) {
            while (vFilesCursor.moveToNext()) { //While should actually be an if, there's only 1
                virtualFile = readVirtualFile(vFilesCursor);
            }
            vFilesCursor.close();
        }

        return virtualFile;
    }

    /**
     * Creates a VirtualFile from a moved cursor
     *
     * @param cursor Usually from a query of the VirtualFiles table
     * @return The virtualFile from the database
     */
    public static RfVirtualFile readVirtualFile(Cursor cursor) {
        // Column 0 (_id) is not read into the object.
        RfVirtualFile virtualFile = new RfVirtualFile();

        // Make sure sync order with VIRTUAL_FILE_PROJECTION array
        virtualFile.internalName = cursor.getString(1);
        virtualFile.publicName = cursor.getString(2);
        virtualFile.attributes = cursor.getInt(3);
        virtualFile.parentId = cursor.getString(4);
        virtualFile.shareId = cursor.getString(5);
        virtualFile.downloaded = cursor.getInt(6) != 0;
        virtualFile.creationTime = cursor.getLong(7);
        virtualFile.lastWriteTime = cursor.getLong(8);
        virtualFile.uploadUrl = cursor.getString(9);
        virtualFile.uploadName = cursor.getString(10);
        virtualFile.tick = cursor.getLong(11);
        virtualFile.fileSize = cursor.getLong(12);
        virtualFile.lastAccessTime = cursor.getLong(13);
        virtualFile.local = cursor.getInt(14) != 0;
        virtualFile.user = cursor.getString(15);
        virtualFile.sync = cursor.getInt(16) != 0;
        virtualFile.state = cursor.getInt(17);
        // Anything without the directory attribute (16) counts as a file
        virtualFile.isFile = (virtualFile.attributes & 16) !=
                16;

        virtualFile.isLocked = cursor.getInt(18) != 0;
        virtualFile.lockedBy = cursor.getString(19);

        return virtualFile;
    }

    /**
     * Single-column readers for a cursor over VIRTUAL_FILE_PROJECTION
     */

    public static long readCreationTime(Cursor cursor) {
        // Index 7 is creation_time only when the cursor was queried with VIRTUAL_FILE_PROJECTION.
        return cursor.getLong(7);
    }

    public static boolean readIsFile(Cursor cursor) {
        int attributes = cursor.getInt(3);
        return (attributes & 16) != 16;
    }

    public static String readInternalName(Cursor cursor) {
        return cursor.getString(1);
    }
}
