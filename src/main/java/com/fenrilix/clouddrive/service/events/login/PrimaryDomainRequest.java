/*
 * Holds the user email used to look up a primary domain, set once in the constructor.
 */
package com.fenrilix.clouddrive.service.events.login;

public class PrimaryDomainRequest {

    private final String userEmail;

    public String getUserEmail() {
        return userEmail;
    }

    public PrimaryDomainRequest(String userEmail) {
        this.userEmail = userEmail;
    }

}
