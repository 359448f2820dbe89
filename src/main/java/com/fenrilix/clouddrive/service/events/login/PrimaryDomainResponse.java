/*
 * Holds either the primary domain string or the Retrofit error from a failed lookup; each
 * constructor sets one field and leaves the other null.
 */
package com.fenrilix.clouddrive.service.events.login;

import retrofit.RetrofitError;

public class PrimaryDomainResponse {

    private final String domain;
    private final RetrofitError error;

    public PrimaryDomainResponse(String domain) {
        this.domain = domain;
        this.error = null;
    }

    public PrimaryDomainResponse(RetrofitError error) {
        this.domain = null;
        this.error = error;
    }

    /**
     * The getter name differs from the field, but it returns the same stored domain.
     */
    public String getPrimaryDomain() {
        return domain;
    }

    public RetrofitError getError() {
        return error;
    }

}
