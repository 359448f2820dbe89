/*
 * Holds the cache URL, token and virtual file shared by the request classes that extend it, all
 * set once by the protected constructor and never changed afterwards, so subclasses add only their
 * own fields.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

/**
 * Base class for delete, rename and lock operations.
 */
public abstract class BaseVirtualFileRequest {

    private final String fileCacheUrl;
    private final String domainToken;
    private final RfVirtualFile virtualFile;

    protected BaseVirtualFileRequest(String fileCacheUrl, String domainToken, RfVirtualFile virtualFile) {
        this.fileCacheUrl = fileCacheUrl;
        this.domainToken = domainToken;
        this.virtualFile = virtualFile;
    }

    public String getFileCacheUrl() {
        return fileCacheUrl;
    }

    /**
     * The stored token is returned with a "DomainToken " prefix, so "abc" reads back as
     * "DomainToken abc".
     */
    public String getDomainToken() {
        return "DomainToken " + domainToken;
    }

    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

}
