/*
 * Wraps one private SharedPreferences file that holds the user's account, PIN, import, retention
 * and encryption-key settings. init must run before getInstance or the static helpers, which all
 * go through the single instance and its Context; getInstance returns null until then. The
 * password and PIN are stored only after passing through EncryptionUtils and are decrypted on
 * read. The secret key and IV are stored Base64-encoded and cached in fields after their first
 * read or write. Writes use apply, so they reach disk in the background but later reads of the
 * same preferences see them at once.
 */
package com.fenrilix.clouddrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.fenrilix.clouddrive.utils.EncryptionUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("WeakerAccess")
public class Settings {

    /**
     * Name of the preferences file that every accessor here reads and writes.
     */
    public static final String USER_SETTINGS = "com.fenrilix.clouddrive.Settings.USER_SETTINGS";
    public static final String USER_SETTINGS_KEY__IS_INITIAL_LOGIN = "KEY_IS_INITIAL_LOGIN";
    /**
     * Public so other code can read the value that setAutoWipeTime stores, because this class has
     * no getter for it.
     */
    public static final String USER_SETTINGS_KEY__AUTOWIPE = "AUTOWIPE";
    private static final String USER_SETTINGS_KEY__USERMAIL = "USERMAIL";
    private static final String USER_SETTINGS_KEY__PASSWORD = "PASSWORD";
    private static final String USER_SETTINGS_KEY__DEVICE_ID = "DEVICE_ID";
    private static final String USER_SETTINGS_KEY__PINCODE = "PINCODE";
    private static final String USER_SETTINGS_KEY__PIN_IS_ACTIVE = "PIN_IS_ACTIVE";
    private static final String USER_SETTINGS_KEY__SECRET = "SECRET";
    private static final String USER_SETTINGS_KEY__IVS = "IVS";
    private static final String USER_SETTINGS_KEY__KEEP_DOWNLOADED_FILES = "KEEP_DOWNLOADED_FILES";
    private static final String USER_SETTINGS_KEY__IMPORT_FILE_TYPES = "IMPORT_FILE_TYPES";
    private static final String USER_SETTINGS_KEY__IMPORT_FOLDER = "IMPORT_FOLDER";
    private static final String USER_SETTINGS_KEY__LAST_IMPORTED_IMAGE_DATE = "IMPORTED_IMAGE_TIMESTAMP";
    private static final String USER_SETTINGS_KEY__LAST_IMPORTED_VIDEO_DATE = "IMPORTED_VIDEO_TIMESTAMP";
    private static final String USER_SETTINGS_KEY__IMPORT_ACTIVE = "IMPORT_ACTIVE";
    private static final String USER_SETTINGS_KEY__PRIMARY_DOMAIN = "PRIMARY_DOMAIN";
    private static final String USER_SETTINGS_KEY__AUTO_SYNC_FILES = "AUTO_SYNC_FILES";
    /**
     * Replaced on each init call, which also discards the cached key and IV held by the old
     * instance.
     */
    private static Settings instance;

    /**
     * Retention choices are stored as plain ints from 0 to 6; when nothing is stored, the getter
     * returns TWO_WEEKS (2).
     */
    public static final int KEEP_DOWNLOADED_FILES__ONE_DAY = 0;
    public static final int KEEP_DOWNLOADED_FILES__ONE_WEEK = 1;
    public static final int KEEP_DOWNLOADED_FILES__TWO_WEEKS = 2;
    public static final int KEEP_DOWNLOADED_FILES__ONE_MONTH = 3;
    public static final int KEEP_DOWNLOADED_FILES__THREE_MONTHS = 4;
    public static final int KEEP_DOWNLOADED_FILES__SIX_MONTHS = 5;
    public static final int KEEP_DOWNLOADED_FILES__NEVER = 6;

    /**
     * Source retention means only lint checks callers; at runtime any int can be stored.
     */
    @IntDef({KEEP_DOWNLOADED_FILES__ONE_DAY, KEEP_DOWNLOADED_FILES__ONE_WEEK, KEEP_DOWNLOADED_FILES__TWO_WEEKS, KEEP_DOWNLOADED_FILES__ONE_MONTH,
            KEEP_DOWNLOADED_FILES__THREE_MONTHS, KEEP_DOWNLOADED_FILES__SIX_MONTHS, KEEP_DOWNLOADED_FILES__NEVER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeepDownloadedFiles {
    }

    /**
     * These values are bit flags, so choosing both gives IMAGE | VIDEO = 3.
     */
    public static final int IMPORT_FILE_TYPE__IMAGE = 1;
    public static final int IMPORT_FILE_TYPE__VIDEO = 2;

    @IntDef(flag = true, value = {IMPORT_FILE_TYPE__IMAGE, IMPORT_FILE_TYPE__VIDEO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImportFileTypes {
    }

    private Context context;
    /**
     * The key and IV are cached per instance after the first load or set, so later reads skip the
     * preferences.
     */
    private SecretKey secretKey;
    private IvParameterSpec ivSpec;

    private Settings(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new Settings(context);
    }

    /**
     * Despite the annotation, this returns null before init has run.
     */
    @NonNull
    public static Settings getInstance() {
        return instance;
    }

    /**
     * Static, so it needs init to have run; the password is encrypted before it is stored, and
     * isUserLogged depends on that stored value.
     */
    public static void logNewUser(String userMail, String userPassword, String deviceId) {
        SharedPreferences userSettings = instance.getUserSettings();
        String encryptedPassword = EncryptionUtils.encrypt(userPassword);
        userSettings.edit()
                .putString(USER_SETTINGS_KEY__USERMAIL, userMail)
                .putString(USER_SETTINGS_KEY__PASSWORD, encryptedPassword)
                .putString(USER_SETTINGS_KEY__DEVICE_ID, deviceId)
                .apply();
    }

    /**
     * Logged in means a non-empty stored password. logoutUser removes only that key, so the mail,
     * device ID and other settings survive a logout.
     */
    public boolean isUserLogged() {
        return !TextUtils.isEmpty(getUserSettings().getString(USER_SETTINGS_KEY__PASSWORD, null));
    }

    public static void setPrimaryDomain(@NonNull final String primaryDomain) {
        SharedPreferences userSettings = instance.getUserSettings();
        userSettings.edit().putString(USER_SETTINGS_KEY__PRIMARY_DOMAIN, primaryDomain).apply();
    }

    public String getPrimaryDomain() {
        return getUserSettings().getString(USER_SETTINGS_KEY__PRIMARY_DOMAIN, null);
    }

    @Nullable
    public String getUserMail() {
        return getUserSettings().getString(USER_SETTINGS_KEY__USERMAIL, null);
    }

    @Nullable
    public String getUserPassword() {
        String encryptedPassword = getUserSettings().getString(USER_SETTINGS_KEY__PASSWORD, null);

        return encryptedPassword != null ? EncryptionUtils.decrypt(encryptedPassword) : null;
    }

    /**
     * The DEVICE_ID value saved by logNewUser is not read here, and clearDeviceId does not change
     * what this method returns.
     */
    public String getDeviceId() {
        // always take the ANDROID_ID for device_id
        return android.provider.Settings.Secure.getString(this.context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Needs both the flag and a non-empty stored PIN; for example, the flag set to true with no
     * PIN ever saved still gives false.
     */
    public boolean isPinActivated() {
        boolean pinIsActive = getUserSettings().getBoolean(USER_SETTINGS_KEY__PIN_IS_ACTIVE, false);

        if (pinIsActive) {
            String encryptedPincode = getUserSettings().getString(USER_SETTINGS_KEY__PINCODE, null);
            pinIsActive = !TextUtils.isEmpty(encryptedPincode);
        }

        return pinIsActive;
    }

    public void setPinActivated(boolean activated) {
        getUserSettings().edit().putBoolean(USER_SETTINGS_KEY__PIN_IS_ACTIVE, activated).apply();
    }

    public String getPincode() {
        String encryptedPincode = getUserSettings().getString(USER_SETTINGS_KEY__PINCODE, null);
        // A null or empty value is returned as it is, without decryption.
        return !TextUtils.isEmpty(encryptedPincode) ? EncryptionUtils.decrypt(encryptedPincode) : encryptedPincode;
    }

    public void setPin(String pin) {
        getUserSettings().edit().putString(USER_SETTINGS_KEY__PINCODE, EncryptionUtils.encrypt(pin)).apply();
    }

    @Nullable
    public SecretKey getSecret() {
        if (secretKey != null) {
            return secretKey;
        }

        String encodedKey = getUserSettings().getString(USER_SETTINGS_KEY__SECRET, null);
        // Stays null when no key has been saved yet.
        if (encodedKey != null) {
            secretKey = EncryptionUtils.recreateKey(encodedKey);
        }

        return secretKey;
    }

    /**
     * secretKey must be non-null because its encoded bytes are stored. getSecret later rebuilds
     * the key from that Base64 text.
     */
    public void setSecret(SecretKey secretKey) {
        this.secretKey = secretKey;
        getUserSettings().edit().putString(USER_SETTINGS_KEY__SECRET, Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT)).apply();
    }

    public IvParameterSpec getIvSpec() {
        if (ivSpec != null) {
            return ivSpec;
        }

        String ivStr = getUserSettings().getString(USER_SETTINGS_KEY__IVS, null);
        // Expects an IV saved earlier by setIvSpec, possibly in a previous session.
        byte[] decode = Base64.decode(ivStr, Base64.DEFAULT);
        ivSpec = new IvParameterSpec(decode);

        return ivSpec;
    }

    public void setIvSpec(IvParameterSpec ivSpec) {
        this.ivSpec = ivSpec;
        getUserSettings().edit().putString(USER_SETTINGS_KEY__IVS, Base64.encodeToString(ivSpec.getIV(), Base64.DEFAULT)).apply();
    }

    public void setKeepDownloadedFiles( @KeepDownloadedFiles int keepTime ) {
        getUserSettings().edit().putInt(USER_SETTINGS_KEY__KEEP_DOWNLOADED_FILES, keepTime).apply();
    }

    public @KeepDownloadedFiles int getKeepDownloadedFiles() {
        return getUserSettings().getInt(USER_SETTINGS_KEY__KEEP_DOWNLOADED_FILES, KEEP_DOWNLOADED_FILES__TWO_WEEKS);
    }

    public void setImportFileTypes( @ImportFileTypes int importFileTypes ) {
        getUserSettings().edit().putInt(USER_SETTINGS_KEY__IMPORT_FILE_TYPES, importFileTypes).apply();
    }

    public @ImportFileTypes int getImportFileTypes() {
        // Defaults to 0, which means no file type is selected.
        return getUserSettings().getInt(USER_SETTINGS_KEY__IMPORT_FILE_TYPES, 0);
    }

    /**
     * Clears every key, including the secret and IV. The cached secretKey and ivSpec fields keep
     * their old values until init creates a new instance.
     */
    public void clearUsersSettings() {
        getUserSettings().edit().clear().apply();
    }

    public void clearDeviceId() {
        getUserSettings().edit().remove(USER_SETTINGS_KEY__DEVICE_ID).apply();
    }

    public void logoutUser() {
        getUserSettings().edit().remove(USER_SETTINGS_KEY__PASSWORD).apply();
    }

    private SharedPreferences getUserSettings() {
        return context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
    }

    public String getImportFolderId() {
        return getUserSettings().getString(USER_SETTINGS_KEY__IMPORT_FOLDER, null);
    }

    public void setImportFolder(String folderId) {
        SharedPreferences.Editor editor = getUserSettings().edit();
        // A null or empty id removes the key, so getImportFolderId returns null again.
        if (TextUtils.isEmpty(folderId)) {
            editor.remove(USER_SETTINGS_KEY__IMPORT_FOLDER);
        }
        else {
            editor.putString(USER_SETTINGS_KEY__IMPORT_FOLDER, folderId);
        }
        editor.apply();
    }

    public void setLastImportedTimestamp(int fileType, long timestamp) {
        // Any type other than IMAGE uses the video key; for example, 3 (both flags) is stored
        // under the video timestamp.
        String key = fileType == IMPORT_FILE_TYPE__IMAGE ? USER_SETTINGS_KEY__LAST_IMPORTED_IMAGE_DATE : USER_SETTINGS_KEY__LAST_IMPORTED_VIDEO_DATE;
        getUserSettings().edit().putLong( key, timestamp ).apply();
    }

    public long getLastImportedTimestamp(int fileType) {
        String key = fileType == IMPORT_FILE_TYPE__IMAGE ? USER_SETTINGS_KEY__LAST_IMPORTED_IMAGE_DATE : USER_SETTINGS_KEY__LAST_IMPORTED_VIDEO_DATE;
        // Gives 0 when nothing has been imported yet for that type.
        return getUserSettings().getLong(key, 0);
    }

    public boolean isImportActivated() {
        return getUserSettings().getBoolean(USER_SETTINGS_KEY__IMPORT_ACTIVE, false);
    }

    public void setImportActivated(boolean isActivated) {
        getUserSettings().edit().putBoolean(USER_SETTINGS_KEY__IMPORT_ACTIVE, isActivated).apply();
    }

    public void setAutoWipeTime(long time) {
        getUserSettings().edit().putLong(USER_SETTINGS_KEY__AUTOWIPE, time).apply();
    }
}
