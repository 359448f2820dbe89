/*
 * A single SQLite helper, shared through getInstance, that creates and upgrades the three tables
 * named in CloudDriveContract. onCreate builds the latest schema from constant SQL strings.
 * onUpgrade brings older files up to version 13 by running every step whose threshold is at or
 * above the stored version, in order. Very old databases (version 4 or lower) lose their old
 * tables and are rebuilt from scratch. The column steps use ALTER TABLE, and some of them first
 * check the live schema with existsColumn.
 */
package com.fenrilix.clouddrive.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CloudDriveDatabase extends SQLiteOpenHelper {

    private static CloudDriveDatabase instance;

    /**
     * Synchronized, so two threads calling first at once share one instance.
     */
    public static synchronized CloudDriveDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to a shorter-lived
            // context such as an Activity.
            instance = new CloudDriveDatabase(context.getApplicationContext());
        }

        return instance;
    }

    private static final String DATABASE_NAME = "rushfilesdb";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onCreate or onUpgrade. A
     * new schema change needs a higher number plus a matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * The leading space lets these be appended straight after a column name, which gives "share_id
     * TEXT".
     */
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String COMMA_SEP = ",";

    /**
     * Text produced starts as "CREATE TABLE managed_shares (_id INTEGER PRIMARY KEY ,vshare_id
     * TEXT,...". Inserting a second row with the same share_id fails the UNIQUE constraint.
     */
    private static final String SQL_CREATE_SHARES =
            "CREATE TABLE " + CloudDriveContract.ManagedShares.TABLE_NAME + " (" +
                    CloudDriveContract.ManagedShares._ID + TYPE_INTEGER + " PRIMARY KEY " + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_VSHARE_ID + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_ID + TYPE_TEXT + " NOT NULL UNIQUE " + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_VSHARE_NAME + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_NAME + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_LAST_APPLIED_JOURNAL_TICK_LOCAL + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_STATUS + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_CHANGED + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_FILE_SHARE + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_ACL_TOKEN + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_ACL_TYPE + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_SHARE_RIGHTS + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_FILE_SHARE_RIGHTS + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_ONLINE + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_VSHARE_SERVER_URL + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_PATH + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_COOKIE + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_LAST_UPDATED + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_ORIGINAL_TICK + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SYNC + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_DOMAIN_TOKEN + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_TYPE + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_PARENT_SHARE_ID + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_SUBSHARE_INTERNAL_NAME + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.ManagedShares.COLUMN_NAME_ASSOCIATION_TYPE + TYPE_INTEGER +
                    ")";

    /**
     * internal_name is the unique, non-null key for file rows. share_id and parent_id are left
     * unconstrained but get indexes below.
     */
    private static final String SQL_CREATE_VIRTUAL_FILES =
            "CREATE TABLE " + CloudDriveContract.VirtualFiles.TABLE_NAME + " (" +
                    CloudDriveContract.VirtualFiles._ID + TYPE_INTEGER + " PRIMARY KEY " + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_SHARE_ID + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_DOWNLOAD_URL + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_DOWNLOAD_NAME + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_INTERNAL_NAME + TYPE_TEXT + " NOT NULL UNIQUE " + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_TICK + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_PARENT_ID + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_FILE_SIZE + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_PUBLIC_NAME + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_CREATION_TIME + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_LAST_ACCESS_TIME + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_LAST_WRITE_TIME + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_ATTRIBUTES + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_LOCAL + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_USER + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_DOWNLOADED + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_SYNC + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_STATE + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_IS_LOCKED + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.VirtualFiles.COLUMN_NAME_LOCKED_BY + TYPE_TEXT +
                    ")";

    /**
     * internal_name is NOT NULL UNIQUE here as well, so each queued upload has one row per
     * internal name.
     */
    private static final String SQL_CREATE_UPLOAD_QUEUE =
            "CREATE TABLE " + CloudDriveContract.UploadQueue.TABLE_NAME + " (" +
                    CloudDriveContract.UploadQueue._ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_INTERNAL_NAME + TYPE_TEXT + " NOT NULL UNIQUE " + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_SHARE_ID + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_PARENT_ID + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_PUBLIC_NAME + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_FILE_SIZE + TYPE_INTEGER + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_FILE_HASH + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_FILE_PATH + TYPE_TEXT + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_CREATION_TIME + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                    CloudDriveContract.UploadQueue.COLUMN_NAME_PRIORITY + TYPE_INTEGER + " DEFAULT 0" +
                    ")";

    /**
     * These indexes speed up lookups of a folder's children by parent_id and of a share's files by
     * share_id. They must be created after virtual_files exists.
     */
    private static final String SQL_CREATE_INDEX_VF_PARENT_ID =
            "CREATE INDEX parent_id_idx ON " + CloudDriveContract.VirtualFiles.TABLE_NAME + " ( " + CloudDriveContract.VirtualFiles.COLUMN_NAME_PARENT_ID + " )";

    private static final String SQL_CREATE_INDEX_VF_SHARE_ID =
            "CREATE INDEX share_id_idx ON " + CloudDriveContract.VirtualFiles.TABLE_NAME + " ( " + CloudDriveContract.VirtualFiles.COLUMN_NAME_SHARE_ID + " )";



    /**
     * Adds a column with no DEFAULT clause, so existing rows get NULL.
     */
    private static String createAddColumnCommand(final String tableName, final String columnName, final String columnType) {
        return createAddColumnCommand(tableName, columnName, columnType, null);
    }

    /**
     * The values are formatted into the SQL, not bound, so only schema constants should be passed.
     * For example, ("upload_queue", "priority", " INTEGER", "0") gives "ALTER TABLE upload_queue
     * ADD COLUMN priority  INTEGER DEFAULT 0". SQLite accepts the doubled space.
     */
    private static String createAddColumnCommand(final String tableName, final String columnName, final String columnType, final String defaultValue) {
        if (defaultValue == null) {
            return String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, columnType);
        } else {
            return String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s", tableName, columnName, columnType, defaultValue);
        }
    }

    /**
     * Private, so the only way in is through getInstance.
     */
    private CloudDriveDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SHARES);
        db.execSQL(SQL_CREATE_VIRTUAL_FILES);
        db.execSQL(SQL_CREATE_UPLOAD_QUEUE);
        db.execSQL(SQL_CREATE_INDEX_VF_PARENT_ID);
        db.execSQL(SQL_CREATE_INDEX_VF_SHARE_ID);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 4 and lower used tables named ManagedShares, VirtualFile and DownloadQue. Those
        // are dropped with their data, and the current schema is built fresh.
        if (oldVersion <= 4) {
            dropTablesTitaniumVersion(db);
            onCreate(db);
            // Freshly created tables already have every column
            return;
        }

        if (oldVersion <= 6) {
            // The add is guarded because ALTER TABLE ADD COLUMN fails if the column is already
            // there.
            if (!existsColumn(db, CloudDriveContract.UploadQueue.TABLE_NAME, CloudDriveContract.UploadQueue.COLUMN_NAME_FILE_PATH)) {
                db.execSQL(createAddColumnCommand(CloudDriveContract.UploadQueue.TABLE_NAME, CloudDriveContract.UploadQueue.COLUMN_NAME_FILE_PATH, TYPE_TEXT));
            }
        }

        // These adds have no guard, so they rely on the columns being absent at these versions. A
        // duplicate column would throw and abort the upgrade.
        if (oldVersion <= 7) {
            db.execSQL(createAddColumnCommand(CloudDriveContract.UploadQueue.TABLE_NAME, CloudDriveContract.UploadQueue.COLUMN_NAME_PRIORITY, TYPE_INTEGER, String.valueOf(0)));
            db.execSQL(createAddColumnCommand(CloudDriveContract.VirtualFiles.TABLE_NAME, CloudDriveContract.VirtualFiles.COLUMN_NAME_STATE, TYPE_INTEGER, String.valueOf(0)));
        }

        if (oldVersion <= 8) {
            db.execSQL(createAddColumnCommand(CloudDriveContract.UploadQueue.TABLE_NAME, CloudDriveContract.UploadQueue.COLUMN_NAME_CREATION_TIME, TYPE_INTEGER, String.valueOf(0)));
        }

        if (oldVersion <= 9) {
            // Only domain_token is checked, yet both columns are added together. This assumes
            // share_type is present exactly when domain_token is.
            if (!existsColumn(db, CloudDriveContract.ManagedShares.TABLE_NAME, CloudDriveContract.ManagedShares.COLUMN_NAME_DOMAIN_TOKEN)) {
                db.execSQL(createAddColumnCommand(CloudDriveContract.ManagedShares.TABLE_NAME, CloudDriveContract.ManagedShares.COLUMN_NAME_DOMAIN_TOKEN, TYPE_TEXT));
                db.execSQL(createAddColumnCommand(CloudDriveContract.ManagedShares.TABLE_NAME, CloudDriveContract.ManagedShares.COLUMN_NAME_SHARE_TYPE, TYPE_INTEGER, String.valueOf(0)));
            }
        }

        if (oldVersion <= 10) {
            db.execSQL(createAddColumnCommand(CloudDriveContract.ManagedShares.TABLE_NAME, CloudDriveContract.ManagedShares.COLUMN_NAME_PARENT_SHARE_ID, TYPE_TEXT));
            db.execSQL(createAddColumnCommand(CloudDriveContract.ManagedShares.TABLE_NAME, CloudDriveContract.ManagedShares.COLUMN_NAME_SUBSHARE_INTERNAL_NAME, TYPE_TEXT));
        }

        if (oldVersion <= 11) {
            db.execSQL(createAddColumnCommand(CloudDriveContract.VirtualFiles.TABLE_NAME, CloudDriveContract.VirtualFiles.COLUMN_NAME_IS_LOCKED, TYPE_INTEGER, String.valueOf(0)));
            db.execSQL(createAddColumnCommand(CloudDriveContract.VirtualFiles.TABLE_NAME, CloudDriveContract.VirtualFiles.COLUMN_NAME_LOCKED_BY, TYPE_TEXT));
        }

        // Adds association_type with no default, so rows that already exist hold NULL in it.
        if (oldVersion <= 12) {
            db.execSQL(createAddColumnCommand(CloudDriveContract.ManagedShares.TABLE_NAME, CloudDriveContract.ManagedShares.COLUMN_NAME_ASSOCIATION_TYPE, TYPE_INTEGER));
        }
    }

    private boolean existsColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        final Cursor columns = db.rawQuery("pragma table_info('" + tableName + "')", null);

        if (columns != null) {
            while (columns.moveToNext()) {
                final String column = columns.getString(1);
                if (columnName.equals(column)) {
                    result = true;
                    break;
                }
            }

            // The cursor is closed once the scan stops, whether a match was found or not.
            columns.close();
        }

        return result;
    }

    /**
     * IF EXISTS makes each drop a no-op when the table is absent, so a partly missing old schema
     * still upgrades.
     */
    private void dropTablesTitaniumVersion(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS ManagedShares");
        db.execSQL("DROP TABLE IF EXISTS VirtualFile");
        db.execSQL("DROP TABLE IF EXISTS DownloadQue");
    }
}
