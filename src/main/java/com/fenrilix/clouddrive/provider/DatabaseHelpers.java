/*
 * Static helpers that read and write the virtual_files, managed_shares and upload_queue tables.
 * Some go straight to SQLiteDatabase through the CloudDriveDatabase singleton; others go through
 * the ContentResolver with CloudDriveContract URIs. Files link to their share by share_id and to
 * their folder by parent_id, and rows whose attributes include the 16 flag are treated as folders.
 * A managed_shares row with share_type 1 is a subshare: it is rooted at the folder in
 * subshare_internal_name, and its files are stored under the parent share's id. Size, download and
 * sync methods first test for a subshare and, if one is found, walk the folder tree breadth-first
 * from its folder, while path and share-id lookups climb parent_id links upward.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.fenrilix.clouddrive.db.VirtualFilesDBA;
import com.fenrilix.clouddrive.model.fs.ManagedShare;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.CleanupService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import timber.log.Timber;

/**
 * Static database helper functions.
 */
public final class DatabaseHelpers {

	/**
	 * Sums the file sizes of a share; for a subshare only the contents of its folder are counted.
	 */
	public static long getShareSize(final Context context, final String shareId) {

		// The subshare check must come first, because a subshare's files carry the parent share's
		// id and a plain share_id filter would count the whole parent share.
		final SQLiteDatabase db = CloudDriveDatabase.getInstance(context).getReadableDatabase();
		final Pair<String, String> subShareInfo = getSubshareInternalNameAndParentShareId(db, shareId);
		if (subShareInfo != null) {
			return getFolderSize(context, subShareInfo.first, subShareInfo.second);
		}

		long shareSize = 0;
		final Cursor cursor = db.query("virtual_files", new String[] {
			"sum(file_size)"
		}, "share_id=?", new String[] {
			shareId
		}, null, null, null);
		Long result = null;
		// sum() always yields one row, so the loop reads once; result stays null and the method
		// returns 0 only if no row is read.
		while (cursor.moveToNext()) {
			result = cursor.getLong(0);
		}
		cursor.close();

		if (result != null) {
			shareSize = result;
		}

		return shareSize;
	}

	public static List<ManagedShare> getAllManagedShares(final Context context) {
		final List<ManagedShare> managedShares = new ArrayList<ManagedShare>();
		final String query = "SELECT * FROM managed_shares";
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		// SELECT * gives whole rows, which readManagedShare reads by column position.
		final Cursor cursor = database.getReadableDatabase().rawQuery(query, null);
		while (cursor.moveToNext()) {
			final ManagedShare share = readManagedShare(cursor);
			managedShares.add(share);
		}
		cursor.close();
		return managedShares;
	}

	/**
	 * Reads by fixed column indexes (2, 4, 22, 23, 24), so it expects a cursor holding the full
	 * managed_shares row in table column order; a projection or a reordered schema would shift
	 * these fields.
	 */
	public static ManagedShare readManagedShare(final Cursor cursor) {
		final ManagedShare share = new ManagedShare();
		share.shareId = cursor.getString(2);
		share.parentShareId = cursor.getString(23);
		share.shareName = cursor.getString(4);
		share.subShareInternalName = cursor.getString(24);
		share.shareType = cursor.getInt(22);
		return share;
	}

	/**
	 * @return null if not subshare, else Pair of <subshare_internal_name, parent_shareId>
	 */
	public static Pair<String, String> getSubshareInternalNameAndParentShareId(final SQLiteDatabase db, final String shareId) {
		// The share_type=1 filter makes ordinary shares return no row, which is how callers tell a
		// subshare from a share.
		final Cursor subshareCursor = db.query("managed_shares", new String[] {
			"subshare_internal_name", "parent_share_id"
		}, "share_id=? AND share_type=1", new String[] {
			shareId
		}, null, null, null);

		// Only the first matching row is used, and the cursor is closed on both the found and the
		// not-found paths.
		if (subshareCursor != null && subshareCursor.moveToNext()) {
			final Pair<String, String> pairResults = Pair.create(subshareCursor.getString(0), subshareCursor.getString(1));
			subshareCursor.close();
			return pairResults;
		}
		if (subshareCursor != null) {
			subshareCursor.close();
		}
		return null;
	}

	public static long getShareAlreadyDownloaded(final Context context, final String shareId) {
		long alreadyDownloaded = 0;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		// A subshare's files are stored under its parent share's id, as in getShareSize.
		final Pair<String, String> subShareInfo = getSubshareInternalNameAndParentShareId(db, shareId);
		if (subShareInfo != null) {
			return getFolderAlreadyDownloaded(context, subShareInfo.first, subShareInfo.second);
		}
		// downloaded holds a timestamp or 0, as written by updateDownloaded, so downloaded!=0
		// keeps only files present on the device.
		final Cursor cursor = db.query("virtual_files", new String[] {
			"sum(file_size)"
		}, "share_id=? AND downloaded!=0", new String[] {
			shareId
		}, null, null, null);

		Long result = null;
		while (cursor.moveToNext()) {
			result = cursor.getLong(0);
		}
		cursor.close();

		if (result != null) {
			alreadyDownloaded = result;
		}

		return alreadyDownloaded;
	}

	public static boolean getShareSyncFlag(final Context context, final String shareId) {
		boolean sync = false;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("managed_shares", new String[] {
			"sync"
		}, "share_id=?", new String[] {
			shareId
		}, null, null, null);

		Boolean result = null;
		// If several rows match, the last one wins; a missing share leaves result null and yields
		// false.
		while (cursor.moveToNext()) {
			result = cursor.getInt(0) != 0;
		}
		cursor.close();

		if (result != null) {
			sync = result;
		}

		return sync;
	}

	public static String getShareName(final Context context, final String shareId) {
		String shareName = null;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("managed_shares", new String[] {
			"share_name"
		}, "share_id=?", new String[] {
			shareId
		}, null, null, null);

		// Returns null when no managed_shares row matches the id.
		if (cursor.moveToNext()) {
			shareName = cursor.getString(0);
		}
		cursor.close();
		return shareName;
	}

	public static Boolean hasOwnerRightsForShare(final Context context, final String shareId) {
		Boolean hasOwnerRights = false;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("managed_shares", new String[] {
			"acl_type"
		}, "share_id=?", new String[] {
			shareId
		}, null, null, null);

		// Only an acl_type of exactly 2 gives true; an unknown share gives false.
		if (cursor.moveToNext()) {
			int shareAclType = cursor.getInt(0);
			hasOwnerRights = (shareAclType == 2);
		}
		cursor.close();
		return hasOwnerRights;
	}

	public static Boolean hasAdminRightsOnShare(final Context context, final String shareId) {
		Boolean hasAdminRights = false;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("managed_shares", new String[] {
			"association_type"
		}, "share_id=?", new String[] {
			shareId
		}, null, null, null);

		// Only an association_type of exactly 2 gives true; an unknown share gives false.
		if (cursor.moveToNext()) {
			int assocType = cursor.getInt(0);
			hasAdminRights = (assocType == 2);
		}
		cursor.close();
		return hasAdminRights;
	}

	/**
	 * The share row is updated first, through the provider URI ManagedShares/<shareId>, and then
	 * the flag is pushed down to its files.
	 */
	public static void setShareSyncFlag(final Context context, final String shareId, final boolean sync) {
		final ContentResolver resolver = context.getContentResolver();

		// set sync flag for share entry
		final Uri.Builder shareBuilder = CloudDriveContract.ManagedShares.CONTENT_URI.buildUpon();
		shareBuilder.appendPath(shareId);
		final Uri shareUri = shareBuilder.build();
		final ContentValues shareValues = new ContentValues(1);
		shareValues.put("sync", sync);
		resolver.update(shareUri, shareValues, null, null);

		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase readableDb = database.getReadableDatabase();

		// check if subshare
		final Pair<String, String> subShareInfo = getSubshareInternalNameAndParentShareId(readableDb, shareId);
		if (subShareInfo != null) {

			// it's a subshare
			final Deque<String> folders = new ArrayDeque<String>();
			String folderId = subShareInfo.first;

			// Breadth-first walk: each folder's direct children get the flag, its subfolders go to
			// the tail of the deque, and poll takes the head until it returns null on an empty
			// deque. The subshare folder's own row is not touched here, only what lies beneath it.
			while (folderId != null) {
				setSyncFlagForFolderContents(context, folderId, sync);
				final List<String> subFolders = getSubFolders(context, folderId);
				folders.addAll(subFolders);
				folderId = folders.poll();
			}
		} else {

			// it's not a subshare
			final Uri filesUri = CloudDriveContract.VirtualFiles.CONTENT_URI;
			final ContentValues filesValues = new ContentValues(1);
			filesValues.put("sync", sync);
			// A non-subshare owns every row with its share_id, so a single bulk update covers all
			// depths without walking the tree.
			resolver.update(filesUri, filesValues, "share_id=?", new String[] {
				shareId
			});
		}
	}

	public static long getFolderSize(final Context context, final String folderId, final String shareId) {
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		// Groups by (parent_id, folderId): files get '' as folderId, so all files of one parent
		// collapse into one summed row, while each folder stays its own row named by its
		// internal_name. Example: folder A holding files of 10 and 20 and subfolder B holding a
		// file of 5 gives rows (A,'',30), (A,B,B's size) and (B,'',5).
		final Cursor cursor = db.query("virtual_files", new String[] {
			"parent_id",
			" CASE WHEN (( attributes & 16) = 16) THEN internal_name      ELSE ''  END as folderId",
			" sum(file_size)"
		}, "share_id=?", new String[] {
			shareId
		}, "parent_id, folderId", null, null);

		final List<FolderSize> list = new ArrayList<FolderSize>();
		while (cursor.moveToNext()) {
			final FolderSize folder = new FolderSize();
			folder.parentId = cursor.getString(0);
			folder.internalName = cursor.getString(1);
			// An empty folderId marks a row of summed files; a non-empty one is a folder that
			// getCumulativeSize must descend into.
			folder.isFolder = !TextUtils.isEmpty(cursor.getString(1));
			folder.size = cursor.getLong(2);
			list.add(folder);
		}
		cursor.close();
		// The rows cover the whole share, and getCumulativeSize keeps only what lies under
		// folderId.
		return getCumulativeSize(folderId, list);
	}

	/**
	 * Returns the pair as (token, domain). The last matching row wins, and a null cursor gives a
	 * pair of nulls.
	 */
	public static Pair<String, String> getAclTokenAndDomain(final Context context, final String shareId) {
		final ContentResolver resolver = context.getContentResolver();
		final Uri.Builder builder = CloudDriveContract.ManagedShares.CONTENT_URI.buildUpon();
		builder.appendPath(shareId);
		final Uri uri = builder.build();
		final Cursor cursor = resolver.query(uri, new String[] {
			"acl_token", "vshare_server_url"
		}, null, null, null);

		String domain = null;
		String token = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				token = cursor.getString(0);
				domain = cursor.getString(1);
			}
			cursor.close();
		}
		return Pair.create(token, domain);
	}

	/**
	 * Returns the pair as (domain, token), the reverse of getAclTokenAndDomain, so callers must
	 * read first and second accordingly.
	 */
	public static Pair<String, String> getDomainAndToken(final Context context, final String shareId) {
		final ContentResolver resolver = context.getContentResolver();
		final Uri.Builder builder = CloudDriveContract.ManagedShares.CONTENT_URI.buildUpon();
		builder.appendPath(shareId);
		final Uri uri = builder.build();
		final Cursor cursor = resolver.query(uri, new String[] {
			"domain_token", "vshare_server_url"
		}, null, null, null);

		String domain = null;
		String token = null;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				token = cursor.getString(0);
				domain = cursor.getString(1);
			}
			cursor.close();
		}
		return Pair.create(domain, token);
	}

	public static long getFolderAlreadyDownloaded(final Context context, final String folderId, final String shareId) {
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		// Folder rows are kept whatever their downloaded value so the walk in getCumulativeSize
		// can still reach files in subfolders; the folders' own file_size is added to the total
		// along with the downloaded files.
		final Cursor cursor = db.query("virtual_files", new String[] {
			"parent_id",
			" CASE WHEN (( attributes & 16) = 16) THEN internal_name      ELSE ''  END as folderId",
			" sum(file_size)"
		}, "share_id=? AND (downloaded!=0 OR (attributes& 16) = 16)", new String[] {
			shareId
		}, "parent_id, folderId", null, null);

		final List<FolderSize> list = new ArrayList<FolderSize>();
		while (cursor.moveToNext()) {
			final FolderSize folder = new FolderSize();
			folder.parentId = cursor.getString(0);
			folder.internalName = cursor.getString(1);
			folder.isFolder = !TextUtils.isEmpty(cursor.getString(1));
			folder.size = cursor.getLong(2);
			list.add(folder);
		}
		cursor.close();
		return getCumulativeSize(folderId, list);
	}

	/**
	 * Breadth-first sum over the grouped rows. Each pass adds every row whose parentId equals the
	 * current folder, queues the folders among them and removes those rows, so later passes scan
	 * fewer rows. Example with the rows (A,'',30), (A,B,0), (B,'',5) and folderId A: the first
	 * pass adds 30 and 0 and queues B; the next pass adds 5, and the result is 35. Every row is
	 * expected to have a parent_id.
	 */
	private static long getCumulativeSize(final String folderId, final List<FolderSize> list) {
		long cumulativeSize = 0;
		final Queue<String> folders = new ArrayDeque<String>();
		String currentParent = folderId;

		while (currentParent != null) {
			final int length = list.size() - 1;
			// Iterates from the end so that list.remove(i) does not shift the indexes still to be
			// visited.
			for (int i = length; i >= 0; --i) {
				final FolderSize folder = list.get(i);
				if (folder.parentId.equals(currentParent)) {
					cumulativeSize += folder.size;
					if (folder.isFolder) {
						folders.add(folder.internalName);
					}
					list.remove(i);
				}
			}
			// poll returns null once no queued folders remain, which ends the outer loop.
			currentParent = folders.poll();
		}
		return cumulativeSize;
	}

	public static boolean getVirtualFileSyncFlag(final Context context, final String internalName) {
		boolean sync = false;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("virtual_files", new String[] {
			"sync"
		}, "internal_name=?", new String[] {
			internalName
		}, null, null, null);

		Boolean result = null;
		while (cursor.moveToNext()) {
			result = cursor.getInt(0) != 0;
		}
		cursor.close();

		if (result != null) {
			sync = result;
		}

		return sync;
	}

	/**
	 * Updates the item's own row through VirtualFiles/<internalName>, then walks its subtree
	 * breadth-first as setShareSyncFlag does for subshares. For a plain file the walk finds no
	 * children and ends after one pass.
	 */
	public static void setVirtualFileSyncFlag(final Context context, final String internalName, final boolean sync) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri.Builder builder = CloudDriveContract.VirtualFiles.CONTENT_URI.buildUpon();
		builder.appendPath(internalName);
		final Uri uri = builder.build();
		final ContentValues values = new ContentValues(1);
		values.put("sync", sync);
		resolver.update(uri, values, null, null);

		final Deque<String> folders = new ArrayDeque<String>();
		String folderId = internalName;

		while (folderId != null) {
			setSyncFlagForFolderContents(context, folderId, sync);
			final List<String> subFolders = getSubFolders(context, folderId);
			folders.addAll(subFolders);
			folderId = folders.poll();
		}
	}

	/**
	 * Writes straight to the database through the writable SQLiteDatabase, not through the
	 * ContentResolver, and covers only direct children of folderId.
	 */
	private static void setSyncFlagForFolderContents(final Context context, final String folderId, final boolean sync) {
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase writableDb = database.getWritableDatabase();

		final ContentValues values = new ContentValues(1);
		values.put("sync", sync);
		writableDb.update("virtual_files", values, "parent_id=?", new String[] {
			folderId
		});
	}

	private static List<String> getSubFolders(final Context context, final String folderId) {
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();

		// Returns the internal names of the direct child folders, which feed the sync walks.
		final Cursor cursor = db.query("virtual_files", new String[] {
			"internal_name"
		}, "parent_id=? AND (attributes & 16) = 16", new String[] {
			folderId
		}, null, null, null);

		final List<String> folders = new ArrayList<String>();
		while (cursor.moveToNext()) {
			folders.add(cursor.getString(0));
		}
		cursor.close();
		return folders;
	}

	public static long getFileSize(final Context context, final String internalName) {
		long fileSize = 0;
		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("virtual_files", new String[] {
			"file_size"
		}, "internal_name=?", new String[] {
			internalName
		}, null, null, null);

		Long result = null;
		// Returns 0 when no row matches internalName.
		while (cursor.moveToNext()) {
			result = cursor.getLong(0);
		}
		cursor.close();

		if (result != null) {
			fileSize = result;
		}

		return fileSize;
	}

	public static List<CleanupService.OldFile> getOldFiles(final Context context, final long downloadedCutoff) {
		// Selects files that were downloaded (a timestamp above 0) before the cutoff and whose
		// sync is 0 or NULL, since COALESCE treats a missing flag as off. Example: with a cutoff
		// of 5000, a file with downloaded 1000 and sync NULL is returned, but the same file with
		// sync 1, or with downloaded 0, is not.
		final String selection = "downloaded> 0 AND downloaded< ? AND  COALESCE(sync, 0) = 0";

		final CloudDriveDatabase database = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor cursor = db.query("virtual_files", new String[] {
			"share_id", "parent_id", "internal_name"
		}, selection, new String[] {
			Long.toString(downloadedCutoff)
		}, null, null, null);

		final List<CleanupService.OldFile> oldFiles = new ArrayList<CleanupService.OldFile>();
		while (cursor.moveToNext()) {
			final CleanupService.OldFile oldFile = new CleanupService.OldFile();
			oldFile.shareId = cursor.getString(0);
			oldFile.parentId = cursor.getString(1);
			oldFile.internalName = cursor.getString(2);
			oldFiles.add(oldFile);
		}
		cursor.close();
		return oldFiles;
	}

	public static void wipeDatabase(final Context context) {
		final CloudDriveDatabase dbHelper = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

		// Removes all rows from the three tables but keeps the tables, and bypasses the
		// ContentResolver.
		sqLiteDatabase.execSQL("DELETE FROM virtual_files");
		sqLiteDatabase.execSQL("DELETE FROM managed_shares");
		sqLiteDatabase.execSQL("DELETE FROM upload_queue");
	}

	public static void updateDownloaded(final Context context, final String internalName, final boolean isDownloaded) {

		final ContentResolver resolver = context.getContentResolver();
		final Uri.Builder builder = CloudDriveContract.VirtualFiles.CONTENT_URI.buildUpon();
		builder.appendPath(internalName);
		final Uri uri = builder.build();
		final ContentValues values = new ContentValues();
		// Stores the current epoch milliseconds when the file is downloaded and 0 when it is not;
		// getOldFiles compares this value with its cutoff.
		values.put("downloaded", isDownloaded ? (new Date()).getTime() : 0);
		resolver.update(uri, values, null, null);
	}

	public static void updateInternalName(final Context context, final String oldInternalName, final String newInternalName) {

		final ContentResolver resolver = context.getContentResolver();
		final Uri.Builder builder = CloudDriveContract.VirtualFiles.CONTENT_URI.buildUpon();
		// The URI is keyed by the old name, so this must run before anything looks the row up
		// under newInternalName.
		builder.appendPath(oldInternalName);
		final Uri uri = builder.build();
		final ContentValues values = new ContentValues();
		values.put("internal_name", newInternalName);
		resolver.update(uri, values, null, null);

	}

	public static void resetDownloadedFlagForAllFiles(final Context context) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri shareUri = CloudDriveContract.ManagedShares.CONTENT_URI;
		final ContentValues shareValues = new ContentValues(1);
		shareValues.put("sync", 0);
		// A null selection updates every share row.
		final int updatedShares = resolver.update(shareUri, shareValues, null, null);
		Timber.v("Sync flag reset for %d shares", updatedShares);

		final Uri filesUri = CloudDriveContract.VirtualFiles.CONTENT_URI;
		final ContentValues filesValues = new ContentValues(2);
		filesValues.put("downloaded", 0);
		filesValues.put("sync", 0);
		// Clears both the download timestamps and the sync flags on every file, which also takes
		// every file out of getOldFiles.
		final int updatedFiles = resolver.update(filesUri, filesValues, null, null);
		Timber.v("Sync flag reset for %d files", updatedFiles);
	}

	public static Set<String> getReadonlyShareIds(final Context context) {
		final CloudDriveDatabase dbHelper = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
		final Cursor cursor = sqLiteDatabase.query("managed_shares", new String[] {
			"share_id"
		}, "acl_type=0", null, null, null, null); // ACL type 0 is read-only
		final Set<String> readOnlyShares = new HashSet<String>();
		while (cursor.moveToNext()) {
			readOnlyShares.add(cursor.getString(0));
		}
		cursor.close();
		return readOnlyShares;
	}

	public static boolean isFolderDuplicate(final Context context, final String internalParentId, final String publicName) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri.Builder builder = CloudDriveContract.VirtualFiles.CONTENT_URI.buildUpon();
		final Uri uri = builder.build();

		// Matches only folders (attribute 16) with this public name under the parent; one or more
		// rows counts as a duplicate, and a null cursor gives false.
		final Cursor cursor = resolver.query(uri, new String[] {
			"parent_id"
		}, "parent_id=? and ((attributes & 16) = 16) and public_name=?", new String[] {
			internalParentId, publicName
		}, null);

		boolean isFolderDuplicate = false;
		if (cursor != null && cursor.getCount() > 0) {
			isFolderDuplicate = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isFolderDuplicate;
	}

	public static boolean isVirtualFileDuplicate(final Context context, final String internalParentId, final String publicName) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri.Builder builder = CloudDriveContract.VirtualFiles.CONTENT_URI.buildUpon();
		final Uri uri = builder.build();

		// With no folder filter here, any child with the same public name counts, whether file or
		// folder.
		final Cursor cursor = resolver.query(uri, new String[] {
			"parent_id"
		}, "parent_id=? and public_name=?", new String[] {
			internalParentId, publicName
		}, null);

		boolean isFileDuplicate = false;
		if (cursor != null && cursor.getCount() > 0) {
			isFileDuplicate = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isFileDuplicate;
	}

	public static String getFolderShareId(final Context context, final String folderId) {
		String folderShareId = null;

		final ContentResolver resolver = context.getContentResolver();
		final Uri.Builder managedSharesBuilder = CloudDriveContract.ManagedShares.CONTENT_URI.buildUpon();
		managedSharesBuilder.appendPath(folderId);
		final Uri managedSharesUri = managedSharesBuilder.build();
		// A row at ManagedShares/<folderId> means the id is itself a share id, so the id is
		// returned unchanged.
		final Cursor managedSharesCursor = resolver.query(managedSharesUri, null, null, null, null);
		if (managedSharesCursor != null) {
			// if folder is a share, count should be > 0
			if (managedSharesCursor.getCount() > 0) {
				folderShareId = folderId;
				managedSharesCursor.close();
			} else {
				managedSharesCursor.close();
				// otherwise just find folder
				final RfVirtualFile virtualFile = VirtualFilesDBA.getVirtualFile(context, folderId);
				if (virtualFile != null) {
					folderShareId = virtualFile.shareId;
				}
			}
		}
		return folderShareId;
	}

	public static String getSubShareAwareShareId(final Context context, final String shareId, final String internalName) {
		final CloudDriveDatabase dbHelper = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
		// Collects every subshare's own id and its parent's id into parentShares, and maps each
		// subshare folder's internal name to its subshare id.
		final Cursor cursor = sqLiteDatabase.query("managed_shares",
				new String[] { "share_id", "parent_share_id", "subshare_internal_name" },
				"share_type=1", null, null, null, null);
		final Set<String> parentShares = new HashSet<String>();
		final Map<String, String> subShareFolders = new HashMap<String, String>();
		while (cursor.moveToNext()) {
			parentShares.add(cursor.getString(0));
			parentShares.add(cursor.getString(1));
			subShareFolders.put(cursor.getString(2), cursor.getString(0));
		}
		cursor.close();

		// share not involved in any subshare
		if (!parentShares.contains(shareId)) {
			return shareId;
		}

		// walk up the folders until a subshare folder is found
		String folderInternalName = internalName;
		String directParent = null;
		// Climbs parent_id links from internalName until a folder in subShareFolders is reached.
		// It stops at a missing row or at a row that is its own parent. Example: file X in folder
		// G in subshare folder F of subshare S: X and G miss the map, F hits it, and S is
		// returned.
		while ((directParent = subShareFolders.get(folderInternalName)) == null) {
			final String parentId = getParentIdOfFile(sqLiteDatabase, folderInternalName);
			if (parentId != null && !parentId.equals(folderInternalName)) {
				folderInternalName = parentId;
			} else {
				break;
			}
		}
		
		if (directParent != null) {
			return directParent;
		} else {
			// When no subshare folder lies on the way up, returns the topmost internal name the
			// climb reached, not shareId.
			return folderInternalName;
		}
	}

	private static String getParentIdOfFile(final SQLiteDatabase db, final String internalName) {
		final Cursor cursor = db.query("virtual_files", new String[] {
			"parent_id"
		}, "internal_name=?", new String[] {
			internalName
		}, null, null, null);

		// Returns null when the file has no row, which ends the climb in getSubShareAwareShareId.
		String parentId = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				parentId = cursor.getString(0);
			}
			cursor.close();
		}
		return parentId;
	}

	/**
	 * Builds "ShareName / A / B" by prepending " / " plus each public name while climbing from
	 * folderId up to the share folder. Example: B inside A inside share R named Docs gives " / B",
	 * then " / A / B", and when R is reached "Docs" is prepended to give "Docs / A / B".
	 */
	public static String getFullPathOfFolder(final Context context, final String folderId) {
		final StringBuilder path = new StringBuilder();

		final String shareFolderId = getFolderShareId(context, folderId);
		if (shareFolderId != null) {
			String currentFolderId = folderId;
			while (!currentFolderId.equals(shareFolderId)) {
				final RfVirtualFile virtualFile = VirtualFilesDBA.getVirtualFile(context, currentFolderId);
				// A missing row or a self-parented row stops the climb, so a broken chain yields a
				// partial path rather than an endless loop.
				if (virtualFile == null) {
					break;
				}
				final String parentId = virtualFile.parentId;
				path.insert(0, " / " + virtualFile.publicName);
				if (currentFolderId.equals(parentId)) {
					break;
				}
				currentFolderId = parentId;
			}
			path.insert(0, DatabaseHelpers.getShareName(context, shareFolderId));
		}

		// Returns null when the share could not be resolved and nothing was appended.
		return (path.length() == 0) ? null : path.toString();
	}

	/**
	 * Same climb as getFullPathOfFolder, but it starts from the item's parent, so the item's own
	 * name is left out of the path.
	 */
	public static String getParentDirectory(Context context, String internalName) {
		final StringBuilder path = new StringBuilder();
		final String shareFolderId = getFolderShareId(context, internalName);

		if (shareFolderId != null) {
			final RfVirtualFile virtualFile = VirtualFilesDBA.getVirtualFile(context, internalName);
			String currentFolderId = virtualFile.parentId;

			while (!currentFolderId.equals(shareFolderId)) {
				final RfVirtualFile vFile = VirtualFilesDBA.getVirtualFile(context, currentFolderId);
				if (vFile == null) {
					break;
				}
				final String parentId = vFile.parentId;
				path.insert(0, " / " + vFile.publicName);
				if (currentFolderId.equals(parentId)) {
					break;
				}
				currentFolderId = parentId;
			}
			path.insert(0, DatabaseHelpers.getShareName(context, shareFolderId));
		}

		return (path.length() == 0) ? null : path.toString();
	}

	public static HashSet<String> getAllPublicNamesFromFolder(Context context, String folderId) {
		final CloudDriveDatabase dbHelper = CloudDriveDatabase.getInstance(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Collects the public names of direct children that are not folders (attribute 16 clear);
		// folder names are excluded.
		final Cursor cursor = db.query("virtual_files",
				new String[] { "public_name" },
				"parent_id=? AND (attributes & 16) = 0",
				new String[] { folderId },
				null, null, null);

		final HashSet<String> publicNames = new HashSet<String>(cursor.getCount());
		while (cursor.moveToNext()) {
			publicNames.add(cursor.getString(0));
		}
		cursor.close();
		return publicNames;
	}

	/**
	 * One grouped row from getFolderSize or getFolderAlreadyDownloaded: the summed size of either
	 * all files under parentId or one folder row. isFolder tells getCumulativeSize whether to
	 * descend into internalName.
	 */
	static class FolderSize {
		String parentId;
		String internalName;
		boolean isFolder;
		long size;
	}

	private static class Folder {

		String name;
		String parentId;

		public Folder(String name, String parentId) {
			this.name = name;
			this.parentId = parentId;
		}
	}
}
