package com.fenrilix.clouddrive.service.events;

import java.io.File;

/**
 * When a file has finished download this class is used to pass the file or exception to
 * inform other components about the finished file download.
 */
public class DownloadFileResponse {

    private final String internalName;
    private final String parentId;
    private File file;
    private Exception e;

    /**
     * Success case: the exception stays null.
     */
    public DownloadFileResponse(final String internalName, final String parentId, final File file){
        this.internalName = internalName;
        this.file = file;
        this.parentId = parentId;
    }

    /**
     * Failure case: the file stays null, so callers check getException first.
     */
    public DownloadFileResponse(final String internalName, final String parentId, final Exception e ){
        this.internalName = internalName;
        this.e = e;
        this.parentId = parentId;
    }

    public String getInternalName(){
        return internalName;
    }

    public File getFile(){
        return file;
    }

    public Exception getException(){
        return e;
    }

    public String getParentId(){
        return parentId;
    }
}
