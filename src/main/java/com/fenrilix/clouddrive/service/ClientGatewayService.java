/*
 * Connects bus requests to the client gateway API for one domain: user validation, fetching the
 * domain master, fetching sync chunks and creating public links. The service registers on both the
 * main and background buses, and each handler drops requests for another domain. Validation calls
 * the API asynchronously on the main thread and synchronously otherwise, answering on the bus that
 * matches that thread. A class-wide flag allows only one validation at a time across all
 * instances. Domain master and public link calls are asynchronous, while chunk fetching blocks the
 * calling thread.
 */
package com.fenrilix.clouddrive.service;

import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fenrilix.clouddrive.api.FenriLixClientGatewayApi;
import com.fenrilix.clouddrive.model.PublicLinkApiResponse;
import com.fenrilix.clouddrive.model.fs.Chunk;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.model.login.UserData;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;
import com.fenrilix.clouddrive.service.events.fileops.CreatePublicLinkRequest;
import com.fenrilix.clouddrive.service.events.fileops.CreatePublicLinkResponse;
import com.fenrilix.clouddrive.service.events.login.ValidateUserRequest;
import com.fenrilix.clouddrive.service.events.login.ValidateUserResponse;
import com.fenrilix.clouddrive.service.events.sync.DomainMasterRequest;
import com.fenrilix.clouddrive.service.events.sync.DomainMasterResponse;
import com.fenrilix.clouddrive.service.events.sync.FetchChunkRequest;
import com.fenrilix.clouddrive.service.events.sync.FetchChunkResponse;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientGatewayService {

    /**
     * Sent as its string form, "1", in newClientLogin.
     */
    private static final int DOMAIN_MASTER_API_VERSION = 1;
    /**
     * Static, so shared by every instance. It is set under the class lock in onValidateUser and
     * cleared in each result path, so a second validation for any domain is dropped without a
     * response while one runs.
     */
    private static volatile boolean validateUserRunning = false;
    private MainThreadBus mainBus = BusProvider.getInstance();
    private Bus backgroundBus = BusProvider.getBBusInstance();
    private FenriLixClientGatewayApi api;
    private String domain;

    public ClientGatewayService(FenriLixClientGatewayApi clientGatewayApi, String domain) {
        this.api = clientGatewayApi;
        this.domain = domain;

        // With both registrations, a request arrives from whichever bus it was posted on;
        // onValidateUser then uses the current thread to decide where its answer goes.
        mainBus.register(this);
        backgroundBus.register(this);
    }

    @Subscribe
    public void onValidateUser(final ValidateUserRequest request) {
        if (!domain.equals(request.getDomain()))
            return;

        // The check and the set happen together under the class lock, so two threads cannot both
        // see false and start validating.
        synchronized (ClientGatewayService.class) {
            if (validateUserRunning)
                return; // validate user is already running somewhere else

            validateUserRunning = true;
        }
        try {
            // On the main thread the blocking call is avoided: the async form returns at once, and
            // its callback clears the flag and answers on mainBus.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // this is the MAIN THREAD


                api.validateUserAsync(
                        request.getUserEmail(),
                        request.getPassword(),
                        request.getDeviceId(),
                        request.getDeviceName(),
                        request.getDeviceType(),
                        request.getDeviceOs(),
                        request.getDeviceAuth(),
                        new Callback<UserData>() {
                            @Override
                            public void success(UserData serverData, Response response) {
                                validateUserRunning = false;
                                mainBus.post(new ValidateUserResponse(serverData));
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                validateUserRunning = false;
                                mainBus.post(new ValidateUserResponse(error));
                            }
                        }
                );

            } else {
                // This is on a BACKGROUND THREAD

                try {
                    // Blocking call on the current thread; the result or the RetrofitError is
                    // posted to backgroundBus after the flag is cleared.
                    UserData serverData = api.validateUser(
                            request.getUserEmail(),
                            request.getPassword(),
                            request.getDeviceId(),
                            request.getDeviceName(),
                            request.getDeviceType(),
                            request.getDeviceOs(),
                            request.getDeviceAuth());

                    validateUserRunning = false;
                    backgroundBus.post(new ValidateUserResponse(serverData));
                } catch (RetrofitError error) {
                    validateUserRunning = false;
                    backgroundBus.post(new ValidateUserResponse(error));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // An encoding failure from the API call clears the flag and is posted on both buses,
            // so a listener on either bus gets an answer.
            validateUserRunning = false;
            mainBus.post(new ValidateUserResponse(ex));
            backgroundBus.post(new ValidateUserResponse(ex));
            ex.printStackTrace();
        }
    }

    @Subscribe
    public void onGetDomainMaster(DomainMasterRequest request) {
        if (!domain.equals(request.getDomain()))
            return;

        // A failure is answered with the failure form of DomainMasterResponse.
        api.newClientLogin(String.valueOf(DOMAIN_MASTER_API_VERSION), 2, false, new Callback<DomainMaster>() {
            @Override
            public void success(DomainMaster domainMaster, Response response) {
                backgroundBus.post(new DomainMasterResponse(domainMaster, domain, null));
                Log.e("client gateway", "request successful");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("client gateway", "request failed");
                backgroundBus.post(new DomainMasterResponse(error));
            }
        });
    }

    @Subscribe
    public void onFetchChunk(FetchChunkRequest request) {
        if (!domain.equals(request.getDomain()))
            return;

        Chunk chunk;
        try {
            Log.e("sync engine ", " client gateway, fetch chunk: shareid: " + request.getShareId());
            // Blocks the calling thread until the chunk arrives. A null chunk is still posted as a
            // success response; only the unlock loop below is skipped.
            chunk = api.newFetchChunk(request.getAclToken(), request.getShareId(), request.getTickFrom(), request.getTickStart(), request.getTickTake());
            // For domains ending in filecloud.example, every file in the chunk is marked unlocked
            // before the chunk is posted.
            if (request.getDomain().endsWith("filecloud.example") && chunk != null) {
                // set all files in this chunk to be Not Locked
                for ( RfVirtualFile vf : chunk.rfVirtualFiles) {
                    vf.isLocked = false;
                }
            }
            // The request's token, share ids and sub-share name travel with the chunk so the
            // listener can tell which fetch this answers.
            backgroundBus.post(new FetchChunkResponse(chunk, request.getAclToken(), request.getShareId(), request.getParentShareId(), request.getSubShareInternalName(), domain));
        } catch (RetrofitError error) {
            backgroundBus.post(new FetchChunkResponse(error));
        }
    }

    @Subscribe
    public void onCreatePublicLink(CreatePublicLinkRequest request) {
        if (!domain.equals(request.getDomain()))
            return;

        // Prepare JSON data parameter
        LinkJsonData linkJson = new LinkJsonData();
        // Only the share id and internal name go into the JSON body; the domain token is passed as
        // a separate argument.
        linkJson.shareId = request.getShareId();
        linkJson.internalName = request.getInternalName();

        // Async call; success and failure are both answered on mainBus.
        api.createPublicLink(request.getDomainToken(), linkJson, new Callback<PublicLinkApiResponse>() {
            @Override
            public void success(PublicLinkApiResponse publicLinkApiResponse, Response response) {
                mainBus.post(new CreatePublicLinkResponse(publicLinkApiResponse));
            }

            @Override
            public void failure(RetrofitError error) {
                mainBus.post(new CreatePublicLinkResponse(error));
            }
        });
    }

    /**
     * Request body for createPublicLink. toJson writes it as one JSON object with the InternalName
     * field first and ShareId second, using the key constants below.
     */
    private static class LinkJsonData implements StreamingJsonConverter {

        private static final String API_SHARE_ID = "ShareId";
        private static final String API_INTERNAL_NAME = "InternalName";


        public String shareId;
        public String internalName;

        @Override
        public void toJson(JsonGenerator jsonGenerator) throws IOException {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField(API_INTERNAL_NAME, internalName);
            jsonGenerator.writeStringField(API_SHARE_ID, shareId);
            jsonGenerator.writeEndObject();

        }

        @Override
        public void fromJson(JsonParser jsonParser) throws IOException {

        }
    }

}
