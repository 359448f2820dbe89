package com.fenrilix.clouddrive.service.events;

/**
 * Base class for download processor requests.
 */
public abstract class DownloadFilesProcessorRequest {
}
