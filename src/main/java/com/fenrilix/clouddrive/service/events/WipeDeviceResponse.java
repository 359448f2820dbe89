package com.fenrilix.clouddrive.service.events;

/**
 * This is the response to a wipe-device-request.
 */
public class WipeDeviceResponse {
    /**
     * Carries no data; it only signals that the wipe was handled.
     */
    public WipeDeviceResponse(){
    }
}
