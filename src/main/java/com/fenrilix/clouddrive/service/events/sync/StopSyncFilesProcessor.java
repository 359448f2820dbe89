/*
 * Adds no state or behaviour to StopDownloadProcessorRequest; only its more specific type differs.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.service.events.StopDownloadProcessorRequest;

public class StopSyncFilesProcessor extends StopDownloadProcessorRequest {

    public StopSyncFilesProcessor() {
    }
}
