package com.fenrilix.clouddrive.service.events;

/**
 * This class represents a cancel download request.
 */
public class DownloadFileCancelRequest {

    /**
     * Identifies which download to cancel by its internal name.
     */
    private final String internalName;

    public DownloadFileCancelRequest(final String internalName){
        this.internalName = internalName;
    }

    public String getInternalName(){
        return internalName;
    }

}
