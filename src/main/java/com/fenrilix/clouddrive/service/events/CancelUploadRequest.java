package com.fenrilix.clouddrive.service.events;

import com.fenrilix.clouddrive.db.UploadDBO;

/**
 * Used for cancelling an ongoing single file upload
 */
public class CancelUploadRequest {
    /**
     * The upload record whose transfer should be cancelled.
     */
    private final UploadDBO upload;

    public CancelUploadRequest(UploadDBO upload){
        this.upload = upload;
    }
    public UploadDBO getUpload(){
        return upload;
    }
}
