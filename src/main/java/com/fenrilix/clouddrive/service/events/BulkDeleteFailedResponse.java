package com.fenrilix.clouddrive.service.events;

/**
 * Event sent when a bulk delete fails.
 */
public class BulkDeleteFailedResponse {
}
