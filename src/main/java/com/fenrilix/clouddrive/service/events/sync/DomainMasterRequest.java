/*
 * Holds a user's email, domain token and domain name as one request for a domain master. All three
 * values are set in the constructor, and no setter exists.
 */
package com.fenrilix.clouddrive.service.events.sync;

public class DomainMasterRequest {

    private String userEmail;
    private String userDomainToken;
    private String domain;

    public DomainMasterRequest(String userEmail, String userDomainToken, String domain) {
        this.userEmail = userEmail;
        this.userDomainToken = userDomainToken;
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserDomainToken() {
        return userDomainToken;
    }
}
