/*
 * Wraps the outcome of file creation: one constructor stores the journal response, the other
 * stores the error, and whichever was not supplied stays null.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;

public class CreateVirtualFileResponse {

    private final FileJournalResponse response;
    private final Throwable error;

    public CreateVirtualFileResponse(FileJournalResponse response) {
        this.response = response;
        this.error = null;
    }

    public CreateVirtualFileResponse(Throwable error) {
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
