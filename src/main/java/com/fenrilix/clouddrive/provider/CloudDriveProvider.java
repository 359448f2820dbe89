/*
 * Exposes the cloud drive's SQLite tables for shares, files and queued transfers through a content
 * provider, and serves decrypted copies of downloaded files. A static UriMatcher turns each
 * incoming URI into a route constant. Query, insert, update, delete and getType switch on that
 * route to pick a table and, for single-row routes, a key taken from the last path segment.
 * Insert, update and delete notify the resolver with the caller's URI so observing cursors can
 * requery, and batch and bulk writes run inside one database transaction. openFile checks the
 * file's downloaded flag in virtual_files, decrypts the stored file into a public or gallery
 * folder, and returns a read-only descriptor on that copy.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.fenrilix.clouddrive.R;
import com.fenrilix.clouddrive.utils.EncryptionUtils;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CloudDriveProvider extends ContentProvider {
    /**
     * Database helper set in onCreate and read by every data method, so those methods rely on
     * onCreate having run first.
     */
    CloudDriveDatabase databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = CloudDriveDatabase.getInstance(getContext());
        // Returning true reports a successful start; no database is opened here, since each data
        // method asks the helper for a readable or writable database itself.
        return true;
    }

    /***
     * Provider URI Routes
     */
    public static final int ROUTE_SHARES = 1;
    public static final int ROUTE_SHARES_ID = 2;
    public static final int ROUTE_FILES = 3;
    public static final int ROUTE_FILES_ID = 4;
    public static final int ROUTE_UPLOADS = 5;
    public static final int ROUTE_UPLOADS_ID = 6;
    /**
     * The two content routes address a file's bytes rather than a row: openFile and getType serve
     * them, while query returns null for them.
     */
    public static final int ROUTE_VOLATILE_FILE_CONTENT = 7;
    public static final int ROUTE_STABLE_FILE_CONTENT = 8;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // A '*' matches exactly one path segment, so the segment count separates routes. For
        // example, files/abc matches ROUTE_FILES_ID, while files/s/p/n/name.jpg, with four
        // segments after files, matches ROUTE_VOLATILE_FILE_CONTENT.
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "shares", ROUTE_SHARES);
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "shares/*", ROUTE_SHARES_ID);
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "files", ROUTE_FILES);
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "files/*", ROUTE_FILES_ID);
        // The downloads path maps to the UPLOADS routes and to the upload_queue table, so this
        // path string must match the contract URIs that insert builds its returned URIs from.
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "downloads", ROUTE_UPLOADS);
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "downloads/*", ROUTE_UPLOADS_ID);
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "files/*/*/*/*", ROUTE_VOLATILE_FILE_CONTENT);
        uriMatcher.addURI(CloudDriveContract.CONTENT_AUTHORITY, "files_stable/*/*/*/*", ROUTE_STABLE_FILE_CONTENT);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        int uriMatch = uriMatcher.match(uri);
        Context ctx = getContext();

        switch (uriMatch) {
            // Single-row routes add the key clause and then fall through, with no break, into the
            // collection case, which sets the table and adds the caller's selection. For example,
            // shares/42 queries managed_shares with share_id=? bound to 42, plus any caller
            // selection.
            case ROUTE_SHARES_ID:
                String shareId = uri.getLastPathSegment();
                builder.where("share_id=?", shareId);
            case ROUTE_SHARES:
                builder.table("managed_shares").where(selection, selectionArgs);
                Cursor c = builder.query(db, projection, sortOrder);
                // Registering the request URI lets change notifications sent by the writes below
                // reach this cursor.
                c.setNotificationUri(ctx.getContentResolver(), uri);
                return c;
            case ROUTE_FILES_ID:
                String internalNameId = uri.getLastPathSegment();
                builder.where("internal_name=?", internalNameId);
            case ROUTE_FILES:
                builder.table("virtual_files").where(selection, selectionArgs);
                Cursor files = builder.query(db, projection, sortOrder);
                files.setNotificationUri(ctx.getContentResolver(), uri);
                return files;
            case ROUTE_UPLOADS_ID:
                String downloadId = uri.getLastPathSegment();
                builder.where("internal_name=?", downloadId);
            case ROUTE_UPLOADS:
                builder.table("upload_queue").where(selection, selectionArgs);
                Cursor downloads = builder.query(db, projection, sortOrder);
                downloads.setNotificationUri(ctx.getContentResolver(), uri);
                return downloads;
            // File content has no rows to query, so callers must read it through openFile.
            case ROUTE_VOLATILE_FILE_CONTENT:
            case ROUTE_STABLE_FILE_CONTENT:
                return null;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ROUTE_SHARES:
                return CloudDriveContract.ManagedShares.CONTENT_TYPE;
            case ROUTE_SHARES_ID:
                return CloudDriveContract.ManagedShares.CONTENT_ITEM_TYPE;
            case ROUTE_FILES:
                return CloudDriveContract.VirtualFiles.CONTENT_TYPE;
            case ROUTE_FILES_ID:
                return CloudDriveContract.VirtualFiles.CONTENT_ITEM_TYPE;
            case ROUTE_UPLOADS:
                return CloudDriveContract.UploadQueue.CONTENT_TYPE;
            case ROUTE_UPLOADS_ID:
                return CloudDriveContract.UploadQueue.CONTENT_ITEM_TYPE;
            case ROUTE_VOLATILE_FILE_CONTENT:
            case ROUTE_STABLE_FILE_CONTENT:
                // The MIME type is derived from the last path segment, the file name that follows
                // the three id segments.
                return FileUtils.getMimeType(uri.getLastPathSegment());
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Uri returnUri;

        switch (uriMatcher.match(uri)) {
            case ROUTE_SHARES_ID:
            case ROUTE_FILES_ID:
            case ROUTE_UPLOADS_ID:
                // Rows can only be inserted on collection URIs, because the key of the new row
                // comes from the values and not from the URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case ROUTE_SHARES:
                // insertOrThrow raises SQLException when the insert fails, so a failed insert
                // sends no notification and returns no URI.
                db.insertOrThrow("managed_shares", null, values);
                String shareId = values.getAsString("share_id");
                // The returned URI appends the row's share_id to the contract's collection URI. If
                // the values carry no share_id, getAsString yields null and the segment becomes
                // the text null.
                returnUri = Uri.parse(CloudDriveContract.ManagedShares.CONTENT_URI.toString() + "/" + shareId);
                break;
            case ROUTE_FILES:
                db.insertOrThrow("virtual_files", null, values);
                String internalNameId = values.getAsString("internal_name");
                returnUri = Uri.parse(CloudDriveContract.VirtualFiles.CONTENT_URI.toString() + "/" + internalNameId);
                break;
            case ROUTE_UPLOADS:
                db.insertOrThrow("upload_queue", null, values);
                String downloadName = values.getAsString("internal_name");
                returnUri = Uri.parse(CloudDriveContract.UploadQueue.CONTENT_URI.toString() + "/" + downloadName);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notifies on the exact URI the caller used; passing false asks for no network sync of the
        // change.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return returnUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;

        switch (uriMatcher.match(uri)) {
            // ID routes restrict rows by the key from the URI, and the caller's selection is
            // passed to the builder as well.
            case ROUTE_SHARES_ID:
                String shareId = uri.getLastPathSegment();
                count = builder.table("managed_shares")
                        .where("share_id=?", shareId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_SHARES:
                count = builder.table("managed_shares")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_FILES_ID:
                String internalNameId = uri.getLastPathSegment();
                count = builder.table("virtual_files")
                        .where("internal_name=?", internalNameId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_FILES:
                count = builder.table("virtual_files")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_UPLOADS_ID:
                String downloadId = uri.getLastPathSegment();
                count = builder.table("upload_queue")
                        .where("internal_name=?", downloadId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_UPLOADS:
                count = builder.table("upload_queue")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The notification is sent even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;

        switch (uriMatcher.match(uri)) {
            case ROUTE_SHARES_ID:
                String shareId = uri.getLastPathSegment();
                count = builder.table("managed_shares")
                        .where("share_id=?", shareId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_SHARES:
                count = builder.table("managed_shares")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_FILES_ID:
                String internalNameId = uri.getLastPathSegment();
                // Only the single-file route uses CONFLICT_REPLACE. An update here that collides
                // with a unique constraint therefore replaces the conflicting row instead of
                // failing, while the other routes use the builder's plain update.
                count = builder.table("virtual_files")
                        .where("internal_name=?", internalNameId)
                        .where(selection, selectionArgs)
                        .updateWithOnConflictStrategy(db, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case ROUTE_FILES:
                count = builder.table("virtual_files")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_UPLOADS_ID:
                String downloadId = uri.getLastPathSegment();
                count = builder.table("upload_queue")
                        .where("internal_name=?", downloadId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_UPLOADS:
                count = builder.table("upload_queue")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        // Each operation calls back into this provider's insert, update or delete, which get the
        // same writable database, so their writes join this transaction. Any exception that leaves
        // the loop skips setTransactionSuccessful, and endTransaction then rolls back the whole
        // batch.
        db.beginTransaction();
        try {
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // results is passed so an operation can refer back to results of earlier
                // operations. ++i both advances the slot counter and is passed to apply as its
                // count argument.
                results[i] = operation.apply(this, results, ++i);
            }
            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            // The exception is rethrown after logging so the caller learns that the batch failed
            // and was rolled back.
            throw e;
        } finally {
            db.endTransaction();
        }

        return results;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int uriMatch = uriMatcher.match(uri);
        int result = 0;
        // Only the files collection supports bulk insert, so any other URI throws before the
        // database is opened.
        if (uriMatch != ROUTE_FILES) {
            throw new UnsupportedOperationException();
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        Context ctx = getContext();
        // The statement text comes from a string resource. Its placeholders bind by position to
        // the array below, so the order there must match the SQL exactly, including internal_name
        // appearing both fourth and last.
        String sql = ctx.getString(R.string.sql_bulk_insert__virtual_files);

        try {
            // A key missing from a ContentValues yields null for that parameter.
            for (ContentValues cv : values) {
                db.execSQL(
                        sql,
                        new Object[]{
                                cv.getAsString("share_id"),
                                cv.getAsString("download_url"),
                                cv.getAsString("download_name"),
                                cv.getAsString("internal_name"),
                                cv.getAsLong("tick"),
                                cv.getAsString("parent_id"),
                                cv.getAsLong("file_size"),
                                cv.getAsString("public_name"),
                                cv.getAsLong("creation_time"),
                                cv.getAsLong("last_access_time"),
                                cv.getAsLong("last_write_time"),
                                cv.getAsInteger("attributes"),
                                cv.getAsBoolean("local"),
                                cv.getAsString("user"),
                                cv.getAsBoolean("locked"),
                                cv.getAsString("locked_by"),
                                cv.getAsString("internal_name")
                        }
                );
            }
            // The commit, result and notification happen only after every row has executed. An
            // empty array commits nothing, returns 0 and still notifies.
            db.setTransactionSuccessful();
            result = values.length;
            ctx.getContentResolver().notifyChange(uri, null, false);
        } catch (Exception e) {
            // On any failure the error is logged, endTransaction rolls back all rows, and the
            // method returns 0 with no notification instead of throwing.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Synchronized, so an open waits while another writes the plaintext copy it would reuse.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        int uriType = uriMatcher.match(uri);
        String fileName = uri.getLastPathSegment();
        if (uriType != ROUTE_VOLATILE_FILE_CONTENT && uriType != ROUTE_STABLE_FILE_CONTENT) {
            throw new FileNotFoundException(fileName);
        }

        // For files/s1/p1/n1/report.pdf the segments are files, s1, p1, n1 and report.pdf. Indexes
        // 1 to 3 hold the ids, and the last segment is used only in messages and by getType.
        List<String> segments = uri.getPathSegments();
        String shareId = segments.get(1);
        String parentId = segments.get(2);
        String internalName = segments.get(3);
        // The ids become parts of a file path, so each must name exactly one entry.
        // getPathSegments decodes %2F, so a segment such as ..%2Fx arrives as ../x; its File name
        // is x, so it is refused.
        if (!isSinglePathSegment(shareId) || !isSinglePathSegment(parentId) || !isSinglePathSegment(internalName)) {
            throw new FileNotFoundException(fileName);
        }
        boolean isDownloaded = false;
        boolean found = false;


        // Looks up the downloaded flag by internal name only. If several rows match, the last row
        // read decides isDownloaded, and found is true if any row exists.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        builder.table("virtual_files");
        builder.where("internal_name=?", internalName);
        Cursor checkDownloadCursor = builder.query(db, new String[] {"downloaded"}, null);
        while (checkDownloadCursor.moveToNext()) {
            isDownloaded = checkDownloadCursor.getInt(0) != 0;
            found = true;
        }
        checkDownloadCursor.close();

        if (!found) {
            throw new FileNotFoundException(fileName);
        }

        if (!isDownloaded) {
            throw new FileNotFoundException(fileName + " is not yet downloaded");
        }

        File sourceFile = FileUtils.createFileFromIds(shareId, parentId, internalName);
        if (!sourceFile.exists()) {
            // The row and the file system disagree here, so updateDownloaded is called with false
            // for this internal name before the open fails.
            DatabaseHelpers.updateDownloaded(getContext(), internalName, false);
            throw new FileNotFoundException(fileName + " is marked as downloaded but not on filesystem");
        }

        if (uriType == ROUTE_VOLATILE_FILE_CONTENT) {
            // Only volatile opens call cleanupPublicFolder, and they do so before writing their
            // copy into that folder. Stable opens skip it and use the image gallery folder
            // instead.
            FileUtils.cleanupPublicFolder();
        }

        File destFile = null;
        try {
            File targetFolder = uriType == ROUTE_VOLATILE_FILE_CONTENT ?
                    FileUtils.getPublicFolder() :
                    FileUtils.getImageGalleryFolder();

            // The plaintext copy is named by internal name inside the chosen folder.
            destFile = new File(targetFolder, internalName);
            // A copy that already exists is returned as is, without decrypting again.
            if (!destFile.exists()) {
                InputStream inStream = new FileInputStream(sourceFile);
                OutputStream outStream = new FileOutputStream(destFile);
                EncryptionUtils.decrypt(inStream, outStream);
            }
        } catch (Exception e) {
            // Any I/O or decryption error is surfaced as FileNotFoundException, the only checked
            // exception openFile may throw; a partly written copy is removed so a later open
            // decrypts again.
            if (destFile != null) {
                destFile.delete();
            }
            throw new FileNotFoundException(e.getMessage());
        }

        // The descriptor is read-only whatever mode the caller requested.
        return ParcelFileDescriptor.open(destFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Accepts only a non-null, non-empty name that is not . or .. and that File keeps whole. For
     * example, abc passes, while a/b fails because its File name is b.
     */
    private static boolean isSinglePathSegment(String segment) {
        return segment != null
                && !segment.isEmpty()
                && !segment.equals(".")
                && !segment.equals("..")
                && new File(segment).getName().equals(segment);
    }
}
