/*
 * Wraps the outcome of a folder creation: each constructor sets either the journal response or the
 * error and leaves the other null, so callers can test getError to pick the case.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;

public class CreateNewFolderResponse {

    private final FileJournalResponse response;
    private final Throwable error;

    public CreateNewFolderResponse(FileJournalResponse response) {
        this.response = response;
        this.error = null;
    }

    public CreateNewFolderResponse(Throwable error) {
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
