package com.fenrilix.clouddrive.service.events;

/**
 * Request to remove old files.
 */
public class RemoveOldFilesRequest{
    /**
     * Carries no data; the request itself is the signal.
     */
    public RemoveOldFilesRequest(){

    }
}
