/*
 * Immutable count of processed shares against total shares. Nothing checks that processed stays
 * within total, or that total is non-zero, so a caller computing a ratio must guard against zero.
 */
package com.fenrilix.clouddrive.service.events.sync;

public class MetadataSyncProgress {

    private final int processedShares;
    private final int totalShares;

    public MetadataSyncProgress(int processedShares, int totalShares) {
        this.processedShares = processedShares;
        this.totalShares = totalShares;
    }

    public int getProcessedShares() {
        return processedShares;
    }

    public int getTotalShares() {
        return totalShares;
    }

}
