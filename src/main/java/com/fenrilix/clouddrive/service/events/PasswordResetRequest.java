/*
 * Immutable request holding the email address a password reset is asked for; not validated.
 */
package com.fenrilix.clouddrive.service.events;

public class PasswordResetRequest {

    private final String userEmail;

    public PasswordResetRequest(String userEmail){
        this.userEmail = userEmail;
    }

    public String getUserEmail(){
        return userEmail;
    }
}
