package com.fenrilix.clouddrive.service.events;

/**
 * The event is sent out when there is not enough space available on the device
 */
public class NotEnoughSpaceOnDevice {
}
