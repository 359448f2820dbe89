package com.fenrilix.clouddrive.service.events;

/**
 * Event notified to stop the UploadService.
 */
public class StopUploadService {
}
