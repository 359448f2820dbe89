/*
 * Adds nothing to FileProcessorFinished; only its narrower type is new.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.service.events.FileProcessorFinished;

public class SyncFilesFinished extends FileProcessorFinished {

    public SyncFilesFinished() {
    }
}
