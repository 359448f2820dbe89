/*
 * Carries the cache URL, token and virtual file for creating a file; it repeats the base request's
 * three values without extending that class, and only the file field is final.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class CreateVirtualFileRequest {

    private String fileCacheUrl;
    private String domainToken;
    private final RfVirtualFile virtualFile;

    public CreateVirtualFileRequest(String fileCacheUrl, String domainToken, RfVirtualFile virtualFile) {
        this.fileCacheUrl = fileCacheUrl;
        this.domainToken = domainToken;
        this.virtualFile = virtualFile;
    }

    public String getFileCacheUrl() {
        return fileCacheUrl;
    }

    /**
     * The "DomainToken " prefix is added on each read, so the stored token stays as passed in.
     */
    public String getDomainToken() {
        return "DomainToken " + domainToken;
    }

    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

}
