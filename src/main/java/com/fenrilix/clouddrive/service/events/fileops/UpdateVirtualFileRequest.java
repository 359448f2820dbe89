/*
 * Carries the cache URL, user id, token, device id and virtual file for an update; unlike the
 * other file requests it also holds user and device ids, and it does not extend the base request
 * class.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.fs.RfVirtualFile;

public class UpdateVirtualFileRequest {

    private final String fileCacheUrl;
    private final String userId;
    private final String domainToken;
    private final String deviceId;
    private final RfVirtualFile virtualFile;


    public UpdateVirtualFileRequest(String fileCacheUrl, String userId, String domainToken, String deviceId, RfVirtualFile virtualFile) {
        this.fileCacheUrl = fileCacheUrl;
        this.userId = userId;
        this.domainToken = domainToken;
        this.deviceId = deviceId;
        this.virtualFile = virtualFile;
    }

    public String getFileCacheUrl() {
        return fileCacheUrl;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The token is stored raw and returned with a "DomainToken " prefix, matching the other
     * request classes.
     */
    public String getDomainToken() {
        return "DomainToken " + domainToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public RfVirtualFile getVirtualFile() {
        return virtualFile;
    }

}
