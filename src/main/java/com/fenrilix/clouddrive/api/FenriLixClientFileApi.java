/*
 * Declares the Retrofit calls that create, update and delete a file in a share. Each call blocks
 * and returns a FileJournalResponse, using the Authorization header value and the body object that
 * the caller supplies. The body is serialized by the converter, and the delete call can send a
 * body only because it is declared with DELETE_WITH_BODY.
 */
package com.fenrilix.clouddrive.api;

import com.fenrilix.clouddrive.model.fileops.FileJournalResponse;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface FenriLixClientFileApi {
    @POST("/api/shares/{shareId}/files")
    FileJournalResponse
    doCreateFile(@Path("shareId") String shareId, @Header("Authorization") String authToken, @Body Object info);

    @PUT("/api/shares/{shareId}/files/{internalName}")
    FileJournalResponse
    doUpdateFile(@Path("shareId") String shareId, @Path("internalName") String internalName,
                 @Header("Authorization") String authToken, @Body Object info);

    @DELETE_WITH_BODY("/api/shares/{shareId}/files/{internalName}")
    FileJournalResponse
    doDeleteFile(@Path("shareId") String shareId, @Path("internalName") String internalName,
                 @Header("Authorization") String authToken, @Body Object info);
}
