/*
 * Immutable pairing of one ManagedShare with a domain string. Both references are stored as given,
 * with no null check on either.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.model.fs.ManagedShare;

public class SingleShareSyncRequest {

    private final ManagedShare share;
    private final String domain;

    public SingleShareSyncRequest(ManagedShare share, String domain) {
        this.share = share;
        this.domain = domain;
    }

    public ManagedShare getShare() {
        return share;
    }

    public String getDomain() {
        return domain;
    }

}
