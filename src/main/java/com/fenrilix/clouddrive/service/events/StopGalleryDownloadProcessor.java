package com.fenrilix.clouddrive.service.events;

/**
 * This class represents a image gallery download processor stop request.
 */
public class StopGalleryDownloadProcessor extends StopDownloadProcessorRequest{
    private final String folderId;

    /**
     * Stops only the gallery processor for this folder.
     */
    public StopGalleryDownloadProcessor(String folderId){
        this.folderId = folderId;
    }

    public String getFolderId(){
        return folderId;
    }
}
