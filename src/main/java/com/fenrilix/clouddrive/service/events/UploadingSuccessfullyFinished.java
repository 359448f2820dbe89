package com.fenrilix.clouddrive.service.events;

/**
 * This class indicates that a file has finished its upload. Further it provides the parentId and internalName
 * of the uploaded file.
 */
public class UploadingSuccessfullyFinished {
    private final String internalName;
    private final String parentId;

    /**
     * Tells listeners which file finished and under which parent, so they can refresh that folder.
     */
    public UploadingSuccessfullyFinished(String internalName, String parentId){
        this.internalName = internalName;
        this.parentId = parentId;
    }

    public String getParentId(){
        return parentId;
    }

    public String getInternalName(){
        return internalName;
    }
}
