/*
 * Declares the Retrofit calls to the gateway host: login and profile lookups, the user's share
 * list, catch-up chunk fetches and public-link creation. Methods that take a Callback return void
 * and deliver their result asynchronously; methods that return a model block the calling thread
 * until the response is converted. Catch-up fetches exist in two forms taking the same values: one
 * on an .aspx path that sends them as headers, one under /api that sends them as query parameters.
 */
package com.fenrilix.clouddrive.api;

import com.fenrilix.clouddrive.model.PublicLinkApiResponse;
import com.fenrilix.clouddrive.model.fs.Chunk;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.login.UserData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface FenriLixClientGatewayApi {
    @GET("/api/client/fullprofile")
    void newClientLogin(@Query("tick") String tick, @Query("api") int api,
                        @Query("associationRequired") boolean associationRequired,
                        Callback<DomainMaster> callback);

    @GET("/ClientLogin.aspx")
    void getDomainMaster(@Query("userEmail") String userEmail,
                         @Query("token") String accessToken,
                         @Query("API") int level,
                         Callback<DomainMaster> callback
    );

    /**
     * Asynchronous twin of validateUser: both hit the same path with the same seven headers and
     * yield UserData, one through the callback and one as the return value.
     */
    @GET("/Login2.aspx")
    void validateUserAsync(@Header("useremail") String email,
                           @Header("password2") String password2,
                           @Header("deviceid") String deviceId,
                           @Header("devicename") String deviceName,
                           @Header("devicetype") String deviceType,
                           @Header("deviceos") String deviceOS,
                           @Header("deviceauth") String deviceAuth,
                           Callback<UserData> callback
    );


    @GET("/Login2.aspx")
    UserData validateUser(@Header("useremail") String email,
                          @Header("password2") String password2,
                          @Header("deviceid") String deviceId,
                          @Header("devicename") String deviceName,
                          @Header("devicetype") String deviceType,
                          @Header("deviceos") String deviceOS,
                          @Header("deviceauth") String deviceAuth
    );

    /**
     * The shares come back untyped as Object, so the callback has to interpret whatever structure
     * the converter produced.
     */
    @GET("/api/users/{userId}/shares")
    void getAuthUserShares(@Path("userId") String userId,
                           @Query("includeAssociations") boolean includeAssociations,
                           Callback<Object> callback);

    /**
     * Blocking fetch that sends the access token, share id and three tick values as headers;
     * newFetchChunk sends the same five values as query parameters to a different path and also
     * returns a Chunk.
     */
    @GET("/Catchup7.aspx")
    Chunk fetchChunk(@Header("token") String accessToken,
                     @Header("share") String shareId,
                     @Header("tickfrom") Long tickFrom,
                     @Header("tickstart") Long tickStart,
                     @Header("ticktake") Long tickTake);

    @GET("/api/client/catchup")
    Chunk newFetchChunk(@Query("token") String token,
                        @Query("shareId") String shareId,
                        @Query("tickfrom") Long tickFrom,
                        @Query("tickstart") Long tickStart,
                        @Query("ticktake") Long tickTake);

    /**
     * The publicLink body is serialized by the converter, and the created link comes back through
     * the callback as a PublicLinkApiResponse.
     */
    @POST("/api/publiclinks")
    void createPublicLink(@Header("Authorization") String authorization,
                          @Body Object publicLink,
                          Callback<PublicLinkApiResponse> callback);

}
