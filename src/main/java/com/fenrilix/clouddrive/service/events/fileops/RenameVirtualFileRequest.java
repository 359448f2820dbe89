/*
 * Adds no fields or behavior to the base request; it exists as a separate type for the rename
 * operation.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class RenameVirtualFileRequest extends BaseVirtualFileRequest {

    public RenameVirtualFileRequest(String fileCacheUrl, String domainToken, RfVirtualFile virtualFile) {
        super(fileCacheUrl, domainToken, virtualFile);
    }

}
