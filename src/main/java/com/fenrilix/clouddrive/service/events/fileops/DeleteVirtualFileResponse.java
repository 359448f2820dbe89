/*
 * Wraps the outcome of a delete: the journal response on success or the error on failure, each
 * constructor leaving the other field null.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;

public class DeleteVirtualFileResponse {

    private final FileJournalResponse response;
    private final Throwable error;

    public DeleteVirtualFileResponse(FileJournalResponse response) {
        this.response = response;
        this.error = null;
    }

    public DeleteVirtualFileResponse(Throwable error) {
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
