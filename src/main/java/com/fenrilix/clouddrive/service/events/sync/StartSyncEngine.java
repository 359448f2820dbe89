/*
 * Holds a list of UserDomain objects. The list is stored by reference, with no copy and no null
 * check.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.model.login.UserDomain;

import java.util.List;

public class StartSyncEngine {
    private final List<UserDomain> domains;

    public StartSyncEngine(List<UserDomain> domains) {
        this.domains = domains;
    }

    public List<UserDomain> getDomains() {
        return domains;
    }
}
