/*
 * Carries the cache URL, token and virtual file for a new-folder request; it holds the same three
 * values as the base request class but does not extend it.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class CreateNewFolderRequest {

    private String fileCacheUrl;
    private String domainToken;
    private final RfVirtualFile virtualFile;

    public CreateNewFolderRequest(String fileCacheUrl, String domainToken, RfVirtualFile virtualFile) {
        this.fileCacheUrl = fileCacheUrl;
        this.domainToken = domainToken;
        this.virtualFile = virtualFile;
    }

    public String getFileCacheUrl() {
        return fileCacheUrl;
    }

    /**
     * The raw token is stored as given and gets its "DomainToken " prefix only when read here.
     */
    public String getDomainToken() {
        return "DomainToken " + domainToken;
    }

    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

}
