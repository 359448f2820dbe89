/*
 * Event object carrying the UploadFileFailedException raised when a file could not be placed in
 * the upload queue; subscribers read it through getError.
 */
package com.fenrilix.clouddrive.ui.events;

import com.fenrilix.clouddrive.service.Exceptions.UploadFileFailedException;

public class FailedToAddFileToUploadQueue {

    private UploadFileFailedException error;

    public FailedToAddFileToUploadQueue(UploadFileFailedException error) {
        this.error = error;
    }

    public UploadFileFailedException getError() {
        return error;
    }
}
