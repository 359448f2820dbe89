/*
 * Reports a domain master lookup in one of two forms. The success form holds the DomainMaster
 * together with its domain and token. The error form holds only a RetrofitError.
 */
package com.fenrilix.clouddrive.service.events.sync;

import com.fenrilix.clouddrive.model.fs.DomainMaster;

import retrofit.RetrofitError;

public class DomainMasterResponse {

    private final DomainMaster domainMaster;
    private final RetrofitError error;
    private final String domain;
    private final String domainToken;

    public DomainMasterResponse(DomainMaster domainMaster, String domain, String domainToken) {
        this.domainMaster = domainMaster;
        this.error = null;
        this.domain = domain;
        this.domainToken = domainToken;
    }

    /**
     * In the error form the domain master, domain and token are all null. The success constructor
     * always leaves error null, so a non-null getError() marks a failure.
     */
    public DomainMasterResponse(RetrofitError error) {
        this.domainMaster = null;
        this.error = error;
        this.domain = this.domainToken = null;
    }

    public DomainMaster getDomainMaster() {
        return domainMaster;
    }

    public RetrofitError getError() {
        return error;
    }

    public String getDomain() {
        return domain;
    }

    public String getDomainToken() {
        return domainToken;
    }
}
