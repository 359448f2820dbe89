package com.fenrilix.clouddrive.service.events;

/**
 * Sent out when the user session expires and they need to login again.
 */
public class UserHasToLogAgain {
}
