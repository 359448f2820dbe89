/*
 * Carries a user's email, password, device details and domain for a validation call, all final and
 * set by the constructor. The password is kept in plain form and only Base64-encoded when read,
 * while every other value is returned exactly as passed in.
 */
package com.fenrilix.clouddrive.service.events.login;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ValidateUserRequest {

    private final String userEmail;
    private final String password;
    private final String deviceId;
    private final String deviceName;
    private final String deviceType;
    private final String deviceOs;
    private final String deviceAuth;
    private final String domain;

    public ValidateUserRequest(String userEmail, String password, String deviceId, String deviceName,
                               String deviceType, String deviceOs, String deviceAuth, String domain) {
        this.userEmail = userEmail;
        this.password = password;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceOs = deviceOs;
        this.deviceAuth = deviceAuth;
        this.domain = domain;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Encodes the password's UTF-8 bytes as Base64 with NO_WRAP, so no line breaks are added to
     * long output; for example "pw" becomes "cHc=". The checked UnsupportedEncodingException comes
     * from getBytes with a charset name, and a null password throws NullPointerException here.
     */
    public String getPassword() throws UnsupportedEncodingException {
        return Base64.encodeToString(password.getBytes("utf-8"), Base64.NO_WRAP);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getDeviceAuth() {
        return deviceAuth;
    }

    public String getDomain() {
        return domain;
    }

}
