package com.fenrilix.clouddrive.service.events;

/**
 * To Stop the DownloadProcessor service this is a Abstract request class.
 */
public abstract class StopDownloadProcessorRequest {
}
