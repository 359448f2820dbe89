package com.fenrilix.clouddrive.utils;

import com.auth0.android.jwt.JWT;

/**
 * Holds a parsed JWT; the constructor throws if the token cannot be decoded.
 */
public class JWTManager {

    private JWT jwtHelpler;

    public JWTManager(String jwtToken){
        jwtHelpler = new JWT(jwtToken);
    }
}
