/*
 * Constants for the OAuth 2 browser sign-in: the client identifier, the app-scheme redirect URI
 * that receives the callback, and the authorization and token endpoints.
 */
package com.fenrilix.clouddrive.api.auth;

/**
 * Auth-related credentials
 */
public class AuthClient {
    public static final String REDIRECT_URI = "com.fenrilix.clouddrive:/oauth2callback";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public static final String AUTH_ENDPOINT = "https://auth.cloud-drive.example/connect/authorize";
    public static final String TOKEN_ENDPOINT = "https://auth.cloud-drive.example/connect/token";
    public static final String POST_LOGOUT_URI = "";
}
