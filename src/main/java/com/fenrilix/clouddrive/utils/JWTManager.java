/*
 * Parses a token string into an auth0 JWT object held privately.
 */
package com.fenrilix.clouddrive.utils;

import com.auth0.android.jwt.JWT;

public class JWTManager {

    private JWT jwtHelper;

    public JWTManager(String jwtToken){
        jwtHelper = new JWT(jwtToken);
    }
}
