/*
 * Declares one asynchronous call on a fixed global host that looks up a user's primary domain by
 * email.
 */
package com.fenrilix.clouddrive.api;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;

public interface FenriLixGlobalApi {

    String BASE_URL = "https://global.cloud-drive.example";

    @GET("/getuserdomain.aspx")
    void getPrimaryDomain(@Header("useremail") String email, Callback<String> callback);

}
