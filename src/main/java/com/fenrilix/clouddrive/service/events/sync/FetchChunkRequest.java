/*
 * Holds the inputs for one chunk fetch: an access token, a share id, a parent share id, a
 * sub-share internal name, three tick values and a domain. The constructor sets every value, and
 * there are only getters.
 */
package com.fenrilix.clouddrive.service.events.sync;

public class FetchChunkRequest {

    private String aclToken;
    private String shareId;
    private String parentShareId;
    private String subShareInternalName;
    private Long tickFrom;
    private Long tickStart;
    private Long tickTake;
    private String domain;

    /**
     * The three Long tick arguments are adjacent and share one type, so passing them in the wrong
     * order still compiles. They are boxed, so any of them may be null.
     */
    public FetchChunkRequest(String aclToken, String shareId,
                             String parentShareId, String subShareInternalName,
                             Long tickFrom, Long tickStart, Long tickTake, String domain) {
        this.aclToken = aclToken;
        this.shareId = shareId;
        this.parentShareId = parentShareId;
        this.subShareInternalName = subShareInternalName;
        this.tickFrom = tickFrom;
        this.tickStart = tickStart;
        this.tickTake = tickTake;
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public String getAclToken() {
        return aclToken;
    }

    public String getShareId() {
        return shareId;
    }

    public Long getTickFrom() {
        return tickFrom;
    }

    public Long getTickStart() {
        return tickStart;
    }

    public Long getTickTake() {
        return tickTake;
    }

    public String getParentShareId () {
        return parentShareId;
    }

    public String getSubShareInternalName() {
        return subShareInternalName;
    }

}
