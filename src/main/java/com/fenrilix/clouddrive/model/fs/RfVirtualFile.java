/*
 * Models one file or folder entry and converts it to and from JSON, turning timestamp strings into
 * epoch milliseconds and back. fromJson matches each key against fixed strings, reads a nested
 * lock object through FileLock and flattens it into isLocked and lockedBy, and skips unknown keys
 * whole. toJson writes the fields in a fixed order and renders times through the same per-thread
 * UTC formatters. A few fields and the state value are touched by neither conversion.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RfVirtualFile implements StreamingJsonConverter {

    /**
     * Values for the state field below, whose default is STATE__SYNC.
     */
    public static final int STATE__SYNC         = 0;
    public static final int STATE__UPDATING     = 1;
    public static final int STATE__NOT_UPLOADED = 2;

    private static final String API_SHARE_TICK       = "ShareTick";
    private static final String API_SHARE_ID         = "ShareId";
    private static final String API_UPLOAD_NAME      = "UploadName";
    private static final String API_INTERNAL_NAME    = "InternalName";
    private static final String API_TICK             = "Tick";
    private static final String API_UPDATE_TICK      = "UpdateTick";
    private static final String API_CREATE_TICK      = "CreateTick";
    private static final String API_PARENT_ID        = "ParrentId";
    private static final String API_NO_OF_CHILDREN   = "NoOfChildren";
    private static final String API_FILE_SIZE        = "EndOfFile";
    private static final String API_ALLOCATION_SIZE  = "AllocationSize";
    private static final String API_PUBLIC_NAME      = "PublicName";
    private static final String API_TIME_CREATED     = "CreationTime";
    private static final String API_TIME_ACCESSED    = "LastAccessTime";
    private static final String API_TIME_WRITTEN     = "LastWriteTime";
    private static final String API_ATTRIBUTES       = "Attributes";
    private static final String API_LOCAL            = "Local";
    private static final String API_USER             = "User";
    private static final String API_DELETED          = "Deleted";
    private static final String API_IS_FILE          = "IsFile";
    private static final String API_IS_OFFLINE       = "IsOffline";
    private static final String API_HAS_HISTORY      = "HasHistory";
    /**
     * Keys are compared exactly with the incoming names, so strings such as "ParrentId" and
     * "FilehHash" must stay as written.
     */
    private static final String API_FILE_HASH        = "FilehHash";
    private static final String API_FILE_LOCK        = "FileLock";

    public long shareTick;
    public String shareId;
    public String uploadName;
    public String internalName;
    public long tick;
    public long updateTick;
    public long createTick;
    public String parentId;
    public int noOfChildren;
    public long fileSize;
    public long allocationSize;
    public String publicName;
    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public int attributes;
    public boolean local;
    public String user;
    public boolean deleted;
    public boolean isFile;
    public boolean isOffline;
    public boolean hasHistory;
    public String fileHash;
    public boolean isLocked;
    public String lockedBy;

    /**
     * Neither fromJson nor toJson reads or writes these three fields or state, so they keep
     * whatever the rest of the program assigns.
     */
    public boolean sync;
    public boolean downloaded;
    public String uploadUrl;

    /**
     * Marker with no members that is dropped at compile time. It only documents that state holds
     * the STATE__ constants and adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    @State
    public int state = STATE__SYNC;

    /**
     * Builds an in-memory folder entry with only share, parent and display name set. Every other
     * field keeps its default, so ticks and sizes are 0, isFile is false and state is STATE__SYNC.
     */
    public static RfVirtualFile createNewFolder(String shareId, String parentId, String folderName) {
        RfVirtualFile file = new RfVirtualFile();
        file.shareId = shareId;
        file.parentId = parentId;
        file.publicName = folderName;
        // directory attribute
        file.attributes = 16;
        return file;
    }

    /**
     * Returns the text after the last dot. It returns null when there is no name, no dot, or the
     * only dot is the first character. Example: "report.final.txt" has its last dot at index 12
     * and gives "txt", ".profile" gives null, and a name ending in a dot gives an empty string.
     */
    public String getFileTypeSuffix() {
        if (this.publicName == null) return null;
        int dotPos = this.publicName.lastIndexOf(".");
        if (dotPos > 0 && this.publicName.length() >= dotPos + 1) {
            // "txt" for instance
            return this.publicName.substring(dotPos + 1);
        }
        return null;
    }

    @Override
    public void fromJson(JsonParser jp) throws IOException {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (API_SHARE_TICK.equals(fieldName)) {
                this.shareTick = jp.getLongValue();
            }
            else
            if (API_SHARE_ID.equals(fieldName)) {
                // getValueAsString returns null for a JSON null, so the string fields read this
                // way become Java null instead of text.
                this.shareId = jp.getValueAsString();
            }
            else
            if (API_UPLOAD_NAME.equals(fieldName)) {
                this.uploadName = jp.getValueAsString();
            }
            else
            if (API_INTERNAL_NAME.equals(fieldName)) {
                this.internalName = jp.getValueAsString();
            }
            else
            if (API_TICK.equals(fieldName)) {
                this.tick = jp.getLongValue();
            }
            else
            if (API_UPDATE_TICK.equals(fieldName)) {
                this.updateTick = jp.getLongValue();
            }
            else
            if (API_CREATE_TICK.equals(fieldName)) {
                this.createTick = jp.getLongValue();
            }
            else
            if (API_PARENT_ID.equals(fieldName)) {
                this.parentId = jp.getValueAsString();
            }
            else
            if (API_NO_OF_CHILDREN.equals(fieldName)) {
                this.noOfChildren = jp.getIntValue();
            }
            else
            if (API_FILE_SIZE.equals(fieldName)) {
                this.fileSize = jp.getLongValue();
            }
            else
            if (API_ALLOCATION_SIZE.equals(fieldName)) {
                this.allocationSize = jp.getLongValue();
            }
            else
            if (API_PUBLIC_NAME.equals(fieldName)) {
                this.publicName = jp.getValueAsString();
            }
            else
            if (API_TIME_CREATED.equals(fieldName)) {
                // The three timestamps go through convertTimes, which appends a missing Z and
                // stores 0 when neither date pattern fits.
                this.creationTime = convertTimes(jp.getText());
            }
            else
            if (API_TIME_ACCESSED.equals(fieldName)) {
                this.lastAccessTime = convertTimes(jp.getText());
            }
            else
            if (API_TIME_WRITTEN.equals(fieldName)) {
                this.lastWriteTime = convertTimes(jp.getText());
            }
            else
            if (API_ATTRIBUTES.equals(fieldName)) {
                this.attributes = jp.getIntValue();
            }
            else
            if (API_LOCAL.equals(fieldName)) {
                this.local = jp.getBooleanValue();
            }
            else
            if (API_USER.equals(fieldName)) {
                this.user = jp.getValueAsString();
            }
            else
            if (API_DELETED.equals(fieldName)) {
                this.deleted = jp.getBooleanValue();
            }
            else
            if (API_IS_FILE.equals(fieldName)) {
                this.isFile = jp.getBooleanValue();
            }
            else
            if (API_IS_OFFLINE.equals(fieldName)) {
                this.isOffline = jp.getBooleanValue();
            }
            else
            if (API_HAS_HISTORY.equals(fieldName)) {
                this.hasHistory = jp.getBooleanValue();
            }
            else
            if (API_FILE_HASH.equals(fieldName)) {
                this.fileHash = jp.getValueAsString();
            }
            else
            if (API_FILE_LOCK.equals(fieldName)) {
                // The FileLock is created before the null check, so a JSON null lock still copies
                // its defaults: isLocked becomes false and lockedBy an empty string.
                FileLock fl = new FileLock();
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                    fl.fromJson(jp);
                }
                this.isLocked = fl.isLocked;
                this.lockedBy = fl.lockedBy;
            }
            else {
                jp.skipChildren();
            }
        }
    }

    /**
     * Null strings are written as JSON null. The lock fields, sync, downloaded, uploadUrl and
     * state are left out. Times always use the millisecond pattern, so a value read in the shorter
     * pattern comes back with ".000" before the Z.
     */
    @Override
    public void toJson(JsonGenerator jg) throws IOException {
        jg.writeStartObject();
        jg.writeNumberField(API_SHARE_TICK, this.shareTick);
        jg.writeStringField(API_SHARE_ID, this.shareId);
        jg.writeStringField(API_UPLOAD_NAME, this.uploadName);
        jg.writeStringField(API_INTERNAL_NAME, this.internalName);
        jg.writeNumberField(API_TICK, this.tick);
        jg.writeNumberField(API_UPDATE_TICK, this.updateTick);
        jg.writeNumberField(API_CREATE_TICK, this.createTick);
        jg.writeStringField(API_PARENT_ID, this.parentId);
        jg.writeNumberField(API_NO_OF_CHILDREN, this.noOfChildren);
        jg.writeNumberField(API_FILE_SIZE, this.fileSize);
        jg.writeNumberField(API_ALLOCATION_SIZE, this.allocationSize);
        jg.writeStringField(API_PUBLIC_NAME, this.publicName);
        jg.writeStringField(API_TIME_CREATED, convertTimeToString(this.creationTime));
        jg.writeStringField(API_TIME_ACCESSED, convertTimeToString(this.lastAccessTime));
        jg.writeStringField(API_TIME_WRITTEN, convertTimeToString(this.lastWriteTime));
        jg.writeNumberField(API_ATTRIBUTES, this.attributes);
        jg.writeBooleanField(API_LOCAL, this.local);
        jg.writeStringField(API_USER, this.user);
        jg.writeBooleanField(API_DELETED, this.deleted);
        jg.writeBooleanField(API_IS_FILE, this.isFile);
        jg.writeBooleanField(API_IS_OFFLINE, this.isOffline);
        jg.writeBooleanField(API_HAS_HISTORY, this.hasHistory);
        jg.writeStringField(API_FILE_HASH, this.fileHash);
        jg.writeEndObject();
    }

    /**
     * SimpleDateFormat keeps mutable state while parsing and formatting, so each thread gets its
     * own instance. That instance is built on the thread's first get() with a US locale and the
     * UTC zone.
     */
    static ThreadLocal<SimpleDateFormat> dfServerWithMillis = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // DATE_FORMAT_WITH_MILLIS is declared lower in the class, but as a compile-time
            // constant it already holds its value when initialValue first runs.
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT_WITH_MILLIS, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }
    };

    static ThreadLocal<SimpleDateFormat> dfServerWithoutMillis = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT_WITHOUT_MILLIS, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }
    };

    public long convertTimes(String date) {
        long time = 0;
        // Both patterns end in a literal Z, so a timestamp sent without one gets it appended
        // before parsing. A null argument fails here with a NullPointerException.
        if (!date.endsWith("Z")) date += "Z";
        // Timestamps come with or without millis; try the format matching the presence of "." first,
        // then fall back to the other one.
        boolean millisFormat = date.contains(".");
        SimpleDateFormat firstFormat = (millisFormat) ? dfServerWithMillis.get() : dfServerWithoutMillis.get();
        SimpleDateFormat fallbackFormat = (millisFormat) ? dfServerWithoutMillis.get() : dfServerWithMillis.get();

        // The Z is matched as plain text, so the UTC zone set on each formatter is what fixes the
        // instant. The result is epoch milliseconds.
        try {
            time = firstFormat.parse(date).getTime();
        } catch (ParseException e) {
            try {
                time = fallbackFormat.parse(date).getTime();
            } catch (ParseException e1) {
                // When both patterns fail, the stack trace is printed and 0 is returned instead of
                // an exception reaching the JSON reader.
                e1.printStackTrace();
            }
        }

        return time;
    }

    public String convertTimeToString(long millis) {
        // Formats in UTC with three fractional digits. For example, 1500 ms past the epoch ends in
        // ":01.500Z", and convertTimes reads that text back to 1500.
        return dfServerWithMillis.get().format(new Date(millis));
    }

    static final String DATE_FORMAT_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final String DATE_FORMAT_WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
