package com.fenrilix.clouddrive.service.events;

/**
 * Request to download the images of a gallery folder.
 */
public class ImageGalleryDownloadRequest extends DownloadFilesProcessorRequest{

    /**
     * The folder whose images are to be downloaded.
     */
    private String folderId;

    public ImageGalleryDownloadRequest(String folderId){
        this.folderId = folderId;
    }

    public String getFolderId(){
        return folderId;
    }
}
