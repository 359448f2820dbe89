/*
 * Immutable pair of a share id and an int progress value for that share. The code puts no range
 * check on the progress value.
 */
package com.fenrilix.clouddrive.service.events.sync;

public class MetadataShareSyncProgress {

    private final String shareId;
    private final int shareProgress;

    public MetadataShareSyncProgress(String shareId, int shareProgress) {
        this.shareId = shareId;
        this.shareProgress = shareProgress;
    }

    public String getShareId() {
        return shareId;
    }

    public int getShareProgress() {
        return shareProgress;
    }

}
