/*
 * Wraps the outcome of a rename: the journal response when one is given, otherwise the error, with
 * the other field set to null.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;

public class RenameVirtualFileResponse {

    private final FileJournalResponse response;
    private final Throwable error;

    public RenameVirtualFileResponse(FileJournalResponse response) {
        this.response = response;
        this.error = null;
    }

    public RenameVirtualFileResponse(Throwable error) {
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
