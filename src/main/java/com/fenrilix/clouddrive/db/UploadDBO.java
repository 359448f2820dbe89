/*
 * Holds the details of one file upload and turns them into ContentValues for a database row. The
 * long constructor records share, parent folder, hash, file path and creation time; the short one
 * leaves all of these null. isStoredInternally reads that null path as a file held internally
 * rather than at a path. Equality and hash code look only at internalFileName, so two records with
 * the same internal name count as one in sets and maps.
 */
package com.fenrilix.clouddrive.db;

import android.content.ContentValues;

import java.util.Date;

public class UploadDBO {

    private final String shareId;
    private final String parentId;
    private final String publicName;
    private final String internalFileName;

    private final String path;
    private final Long fileSize;
    private final String fileHash;

    private final Long creationTime;

    public UploadDBO(String shareId, String parentId,
                     String internalFileName, String publicName, Long fileSize,
                     String fileHash, String path, Long creationTime) {
        this.shareId = shareId;
        this.parentId = parentId;
        this.fileSize = fileSize;
        this.publicName = publicName;
        this.fileHash = fileHash;
        this.internalFileName = internalFileName;
        this.path = path;
        this.creationTime = creationTime;
    }

    public UploadDBO(String internalFileName, String publicName, Long fileSize) {
        this.shareId = null;
        this.parentId = null;
        this.fileSize = fileSize;
        this.publicName = publicName;
        this.fileHash = null;
        this.internalFileName = internalFileName;
        this.path = null;
        this.creationTime = null;
    }

    public String getShareId() {
        return shareId;
    }

    public String getParentId() {
        return parentId;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getPublicName() {
        return publicName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getInternalFileName() {
        return internalFileName;
    }

    public String getPath() {
        return path;
    }

    public boolean isStoredInternally() {
        return path == null;
    }

    /**
     * Null or 0 means no time was given; the fallback is the current time in milliseconds at each
     * call, so two calls can return different values.
     */
    public Long getCreationTimeOrNow() {
        if (creationTime == null || creationTime.equals(0L)) {
            return (new Date()).getTime();
        } else {
            return creationTime;
        }
    }

    /**
     * Requires a non-null internalFileName on both objects, since equals and hashCode dereference
     * it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadDBO that = (UploadDBO) o;
        return internalFileName.equals(that.internalFileName);
    }

    @Override
    public int hashCode() {
        return internalFileName.hashCode();
    }

    /**
     * Only code in the same package can call this. creation_time is written as stored, null
     * included, rather than through getCreationTimeOrNow, and file_path stays null for records
     * made with the short constructor.
     */
    ContentValues createContentValues() {
        final int COLUMN_COUNT = 7;
        ContentValues cv = new ContentValues(COLUMN_COUNT);
        cv.put("share_id", shareId);
        cv.put("parent_id", parentId);
        cv.put("internal_name", internalFileName);
        cv.put("public_name", publicName);
        cv.put("file_size", fileSize);
        cv.put("file_hash", fileHash);
        cv.put("file_path", path);
        cv.put("creation_time", creationTime);
        return cv;
    }

}
