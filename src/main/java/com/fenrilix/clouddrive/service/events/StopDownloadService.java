package com.fenrilix.clouddrive.service.events;

/**
 * Event notified to stop the DownloadService.
 */
public class StopDownloadService {
}
