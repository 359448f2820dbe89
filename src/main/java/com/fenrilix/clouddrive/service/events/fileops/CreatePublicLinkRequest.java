/*
 * Carries the token, internal name, share id and domain for a public link request; the fields are
 * not final, but nothing after the constructor changes them.
 */
package com.fenrilix.clouddrive.service.events.fileops;

public class CreatePublicLinkRequest {

    private String domainToken;
    private String internalName;
    private String shareId;
    private String domain;

    public CreatePublicLinkRequest(String domainToken, String internalName, String shareId, String domain) {
        this.domainToken = domainToken;
        this.internalName = internalName;
        this.shareId = shareId;
        this.domain = domain;
    }

    /**
     * The token is stored raw and gets the "DomainToken " prefix at read time, e.g. "abc" becomes
     * "DomainToken abc".
     */
    public String getDomainToken() {
        return "DomainToken " + domainToken;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getShareId() {
        return shareId;
    }

    public String getDomain() {
        return domain;
    }

}
