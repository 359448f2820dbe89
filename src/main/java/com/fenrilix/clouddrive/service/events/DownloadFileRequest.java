/*
 * Immutable request holding what a download needs: the name to save under, the internal name, the
 * parent and share identifiers, and the expected length. Values are fixed at construction and only
 * read back through the getters.
 */
package com.fenrilix.clouddrive.service.events;

/**
 * This class represents a download file request.
 */
public class DownloadFileRequest {

    private final String downloadName;
    private final String internalName;
    private final String parentId;
    private final String shareId;
    private final long contentLength;

    /**
     * No argument is checked, so null names or a negative length pass through unchanged to whoever
     * handles the request.
     */
    public DownloadFileRequest(final String downloadName, final String internalName, final String parentId, final String shareId, final long contentLength){
        this.downloadName = downloadName;
        this.internalName = internalName;
        this.parentId = parentId;
        this.shareId = shareId;
        this.contentLength = contentLength;
    }

    public String getDownloadName(){
        return downloadName;
    }

    public String getInternalName(){
        return internalName;
    }

    public String getParentId(){
        return parentId;
    }

    public String getShareId(){
        return shareId;
    }

    public long getContentLength(){
        return contentLength;
    }

}
