/*
 * Holds either the full link from a public link API reply or the Retrofit error from a failed
 * call, with the unused field left null.
 */
package com.fenrilix.clouddrive.service.events.fileops;

import com.fenrilix.clouddrive.model.PublicLinkApiResponse;

import retrofit.RetrofitError;

public class CreatePublicLinkResponse {

    private final String fullLink;
    private final RetrofitError error;

    /**
     * The response must not be null, because its fullLink field is read right away; only the link
     * is kept, not the rest of the reply.
     */
    public CreatePublicLinkResponse(PublicLinkApiResponse response) {
        this.fullLink = response.fullLink;
        this.error = null;
    }

    public CreatePublicLinkResponse(RetrofitError error) {
        this.fullLink = null;
        this.error = error;
    }

    public String getFullLink() {
        return fullLink;
    }

    public RetrofitError getError() {
        return error;
    }

}
