/*
 * Adds one boolean lock flag to the base request's cache URL, token and file; it is set only in
 * the constructor and read through isLock.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class LockVirtualFileRequest extends BaseVirtualFileRequest {

    private boolean lock;

    public LockVirtualFileRequest(String fileCacheUrl, String domainToken, RfVirtualFile virtualFile, boolean lock) {
        super(fileCacheUrl, domainToken, virtualFile);
        this.lock = lock;
    }

    public boolean isLock() {
        return lock;
    }

}
