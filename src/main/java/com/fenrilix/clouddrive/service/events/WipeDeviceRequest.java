package com.fenrilix.clouddrive.service.events;

/**
 * Request to wipe the device.
 */
public class WipeDeviceRequest {
    /**
     * Carries no data; the request itself is the signal.
     */
    public WipeDeviceRequest(){
    }
}
