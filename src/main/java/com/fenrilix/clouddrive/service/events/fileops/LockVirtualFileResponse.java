/*
 * Wraps the outcome of a lock call: each constructor fills either the journal response or the
 * error, so a non-null getError marks failure.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;

public class LockVirtualFileResponse {

    private final FileJournalResponse response;
    private final Throwable error;

    public LockVirtualFileResponse(FileJournalResponse response) {
        this.response = response;
        this.error = null;
    }

    public LockVirtualFileResponse(Throwable error) {
        this.response = null;
        this.error = error;
    }

    public FileJournalResponse getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }

}
