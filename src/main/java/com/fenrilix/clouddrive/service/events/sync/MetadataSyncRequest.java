/*
 * Immutable request holding a single boolean, forceRequest. It is fixed at construction and read
 * through isForceRequest().
 */
package com.fenrilix.clouddrive.service.events.sync;

public class MetadataSyncRequest {

    private final boolean forceRequest;

    public MetadataSyncRequest(boolean forceRequest) {
        this.forceRequest = forceRequest;
    }

    public boolean isForceRequest() {
        return forceRequest;
    }
}
