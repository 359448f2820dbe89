/*
 * Holds the outcome of a password reset, either the server message or the IOException that stopped
 * it. Each constructor sets one field and leaves the other null. A handler therefore checks
 * getError first and reads the message only when no error is present.
 */
package com.fenrilix.clouddrive.service.events;

import com.fenrilix.clouddrive.model.PasswordResetMessage;

import java.io.IOException;

/**
 * This class provides a object with further information when a password reset was requested.
 */
public class PasswordResetResponse {
    private final PasswordResetMessage passwordResetMessage;
    private final IOException error;

    public PasswordResetResponse(IOException error){
        this.error = error;
        this.passwordResetMessage = null;
    }

    public PasswordResetResponse(PasswordResetMessage passwordResetMessage){
        this.passwordResetMessage = passwordResetMessage;
        this.error = null;
    }

    public IOException getError(){
        return error;
    }

    public PasswordResetMessage getPasswordResetMessage(){
        return passwordResetMessage;
    }
}
