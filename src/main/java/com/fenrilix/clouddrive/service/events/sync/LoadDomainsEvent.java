/*
 * Wraps a list of domain strings. The list reference is kept as given, not copied, so later
 * changes by the caller show through the getter.
 */
package com.fenrilix.clouddrive.service.events.sync;

import java.util.List;

public class LoadDomainsEvent {
    private final List<String> domainList;
    
    public LoadDomainsEvent(List<String> domainList) {
        this.domainList = domainList;
    }
    
    public List<String> getDomainList() {
        return domainList;
    }
}
