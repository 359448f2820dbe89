/*
 * Defines the content provider contract: the authority, the base and per-table URIs, the MIME
 * types, and the table and column names for three tables (files, shares and the upload queue).
 * CloudDriveDatabase builds its CREATE TABLE and ALTER statements from these same constants, so a
 * name changed here changes the SQL schema too.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class CloudDriveContract {

    /**
     * Every URI below is built on this authority.
     */
    public static final String CONTENT_AUTHORITY = "br.com.amplisoftware.amplidrive.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_DOWNLOADS = "downloads";
    public static final String PATH_FILES = "files";
    public static final String PATH_FILES_STABLE = "files_stable";
    public static final String PATH_SHARES = "shares";

    /**
     * Column names for the virtual_files table. Through BaseColumns, _ID is the integer primary
     * key created by CloudDriveDatabase.
     */
    public static class VirtualFiles implements BaseColumns {

        public static final String TABLE_NAME = "virtual_files";

        /**
         * Directory type for cursors over many rows and item type for a single row, both built on
         * ContentResolver's base types.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.br.com.amplisoftware.amplidrive.files";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.br.com.amplisoftware.amplidrive.file";

        /**
         * Built from the same PATH_FILES segment as CONTENT_URI, so the two URIs are equal.
         */
        public static final Uri CONTENT_URI_VOLATILE =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES).build();
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES).build();
        /**
         * The only files URI using the files_stable segment.
         */
        public static final Uri CONTENT_URI_STABLE =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FILES_STABLE).build();

        /**
         * In the schema, internal_name is NOT NULL UNIQUE, and parent_id and share_id are indexed.
         * downloaded, sync, state and locked default to 0.
         */
        public static final String COLUMN_NAME_SHARE_ID = "share_id";
        public static final String COLUMN_NAME_DOWNLOAD_URL = "download_url";
        public static final String COLUMN_NAME_DOWNLOAD_NAME = "download_name";
        public static final String COLUMN_NAME_INTERNAL_NAME = "internal_name";
        public static final String COLUMN_NAME_TICK = "tick";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_PUBLIC_NAME = "public_name";
        public static final String COLUMN_NAME_CREATION_TIME = "creation_time";
        public static final String COLUMN_NAME_LAST_ACCESS_TIME = "last_access_time";
        public static final String COLUMN_NAME_LAST_WRITE_TIME = "last_write_time";
        public static final String COLUMN_NAME_ATTRIBUTES = "attributes";
        public static final String COLUMN_NAME_LOCAL = "local";
        public static final String COLUMN_NAME_USER = "user";
        public static final String COLUMN_NAME_DOWNLOADED = "downloaded";
        public static final String COLUMN_NAME_SYNC = "sync";
        public static final String COLUMN_NAME_STATE = "state";
        public static final String COLUMN_NAME_IS_LOCKED = "locked";
        public static final String COLUMN_NAME_LOCKED_BY = "locked_by";
    }

    /**
     * Column names for the managed_shares table, whose share_id is NOT NULL UNIQUE in the schema.
     */
    public static class ManagedShares implements BaseColumns {

        public static final String TABLE_NAME = "managed_shares";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.br.com.amplisoftware.amplidrive.shares";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.br.com.amplisoftware.amplidrive.share";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHARES).build();

        /**
         * These names are also the ALTER TABLE targets in onUpgrade. Adding a column means adding
         * it to the CREATE statement and to an upgrade step.
         */
        public static final String COLUMN_NAME_VSHARE_ID = "vshare_id";
        public static final String COLUMN_NAME_SHARE_ID = "share_id";
        public static final String COLUMN_NAME_VSHARE_NAME = "vshare_name";
        public static final String COLUMN_NAME_SHARE_NAME = "share_name";
        public static final String COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK =
                "last_applied_journal_tick";
        public static final String COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK_LOCAL =
                "last_applied_journal_tick_local";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_SHARE_CHANGED = "share_changed";
        public static final String COLUMN_NAME_FILE_SHARE = "file_share";
        public static final String COLUMN_NAME_ACL_TOKEN = "acl_token";
        public static final String COLUMN_NAME_ACL_TYPE = "acl_type";
        public static final String COLUMN_NAME_SHARE_SHARE_RIGHTS = "share_share_rights";
        public static final String COLUMN_NAME_FILE_SHARE_RIGHTS = "file_share_rights";
        public static final String COLUMN_NAME_ONLINE = "online";
        public static final String COLUMN_NAME_COOKIE = "cookie";
        public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
        public static final String COLUMN_NAME_VSHARE_SERVER_URL = "vshare_server_url";
        public static final String COLUMN_NAME_SHARE_PATH = "share_path";
        public static final String COLUMN_NAME_ORIGINAL_TICK = "original_tick";
        public static final String COLUMN_NAME_SYNC = "sync";
        public static final String COLUMN_NAME_DOMAIN_TOKEN = "domain_token";
        public static final String COLUMN_NAME_SHARE_TYPE = "share_type";
        public static final String COLUMN_NAME_PARENT_SHARE_ID = "parent_share_id";
        public static final String COLUMN_NAME_SUBSHARE_INTERNAL_NAME = "subshare_internal_name";
        public static final String COLUMN_NAME_ASSOCIATION_TYPE = "association_type";
    }

    /**
     * Column names for the upload_queue table, where internal_name is NOT NULL UNIQUE.
     */
    public static class UploadQueue implements BaseColumns {

        public static final String TABLE_NAME = "upload_queue";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.br.com.amplisoftware.amplidrive.uploads";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.br.com.amplisoftware.amplidrive.upload";

        /**
         * Uses the downloads segment, not an uploads one, so a URI matcher must map "downloads" to
         * this table.
         */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_DOWNLOADS).build();

        /**
         * creation_time and priority default to 0 in the schema.
         */
        public static final String COLUMN_NAME_SHARE_ID = "share_id";
        public static final String COLUMN_NAME_INTERNAL_NAME = "internal_name";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME_PUBLIC_NAME = "public_name";
        public static final String COLUMN_NAME_FILE_SIZE = "file_size";
        public static final String COLUMN_NAME_FILE_HASH = "file_hash";
        public static final String COLUMN_NAME_FILE_PATH = "file_path";
        public static final String COLUMN_NAME_CREATION_TIME = "creation_time";
        public static final String COLUMN_NAME_PRIORITY = "priority";
    }
}
