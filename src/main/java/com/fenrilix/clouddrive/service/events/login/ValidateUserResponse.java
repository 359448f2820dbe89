/*
 * Holds either the user data from a successful validation or the exception from a failed one, with
 * the unused field left null.
 */
package com.fenrilix.clouddrive.service.events.login;

import com.fenrilix.clouddrive.model.login.UserData;

public class ValidateUserResponse {

    private final UserData userData;
    private final Exception error;

    public ValidateUserResponse(UserData userData) {
        this.userData = userData;
        this.error = null;
    }

    /**
     * The error is typed as any Exception rather than only a Retrofit error, so callers must not
     * assume a network cause.
     */
    public ValidateUserResponse(Exception error) {
        this.userData = null;
        this.error = error;
    }

    public UserData getUserData() {
        return userData;
    }

    public Exception getError() {
        return error;
    }

}
