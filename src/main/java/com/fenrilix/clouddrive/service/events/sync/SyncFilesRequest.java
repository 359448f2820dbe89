/*
 * Adds no state or behaviour to DownloadFilesProcessorRequest; only its more specific type
 * differs.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.service.events.DownloadFilesProcessorRequest;

public class SyncFilesRequest extends DownloadFilesProcessorRequest {

    public SyncFilesRequest() {
    }
}
