/*
 * Reports a chunk fetch in one of two forms. The success form holds the Chunk along with the
 * token, share ids, sub-share name and domain it belongs to. The error form holds only a
 * RetrofitError.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.model.fs.Chunk;

import retrofit.RetrofitError;

public class FetchChunkResponse {

    private final Chunk chunk;
    private final RetrofitError error;
    private final String aclToken;
    private final String shareId;
    private final String parentShareId;
    /**
     * This field is not final because the error constructor never assigns it. In that case it
     * keeps its default value of null.
     */
    private String subShareInternalName;
    private final String domain;

    public FetchChunkResponse(Chunk chunk, String aclToken, String shareId,
                              String parentShareId, String subShareInternalName,
                              String domain) {
        this.chunk = chunk;
        this.error = null;
        this.aclToken = aclToken;
        this.shareId = shareId;
        this.parentShareId = parentShareId;
        this.subShareInternalName = subShareInternalName;
        this.domain = domain;
    }

    /**
     * In the error form the chunk and every context string are null. subShareInternalName is null
     * through its field default rather than an explicit assignment. The error is the only value
     * this constructor can make non-null.
     */
    public FetchChunkResponse(RetrofitError error) {
        this.chunk = null;
        this.error = error;
        this.aclToken = this.shareId = this.domain = this.parentShareId = null;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public RetrofitError getError() {
        return error;
    }

    public String getAclToken() {
        return aclToken;
    }

    public String getShareId() {
        return shareId;
    }

    public String getDomain() {
        return domain;
    }

    public String getParentShareId () {
        return parentShareId;
    }

    public String getSubShareInternalName() {
        return subShareInternalName;
    }
}
