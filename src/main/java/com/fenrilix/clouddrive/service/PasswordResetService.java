/*
 * Sends a password reset mail request on a PasswordResetRequest from the main bus. It posts the
 * user's email to the reset endpoint on the primary domain through OkHttp's asynchronous call. The
 * outcome is posted back on the same bus as a PasswordResetResponse holding either the parsed
 * PasswordResetMessage or an IOException. The instance registers itself in the constructor and
 * keeps receiving requests until unregister is called.
 */
package com.fenrilix.clouddrive.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.model.PasswordResetMessage;
import com.fenrilix.clouddrive.service.events.PasswordResetRequest;
import com.fenrilix.clouddrive.service.events.PasswordResetResponse;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Date;

public class PasswordResetService {

    private CloudDriveApplication app;
    private MainThreadBus mainBus = BusProvider.getInstance();
    private String primaryDomain;

    public PasswordResetService(CloudDriveApplication app, String primaryDomain) {
        this.app = app;
        mainBus.register(this);
        this.primaryDomain = primaryDomain;
    }

    @Subscribe
    public void onPasswordResetRequest(final PasswordResetRequest request) {
        OkHttpClient httpClient = app.getHttpClient();

        final MediaType mediaTypeText = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        // The current time in milliseconds makes each URL unique, so no cached response is reused.
        final String url = "https://" + primaryDomain +"/client/api/ResetPasswordMail.ashx?nocache=" + new Date().getTime();
        // The email string alone is the whole form-encoded body, with no field name.
        RequestBody body = RequestBody.create(mediaTypeText, request.getUserEmail());

        Request httpRequest = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // OkHttp calls these methods on its own thread after the request finishes, and exactly one
        // response event is posted per request.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network errors such as a failed connection or a timeout end up here, with no
                // HTTP status.
                mainBus.post(new PasswordResetResponse(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    final PasswordResetMessage message = new PasswordResetMessage();

                    JsonFactory jsonFactory = new JsonFactory();
                    // The parser is positioned on the first token before fromJson reads the
                    // object; a body that does not parse is reported as the failure, and the body
                    // is closed either way.
                    try {
                        JsonParser jp = jsonFactory.createParser(response.body().byteStream());
                        jp.nextToken();

                        message.fromJson(jp);
                        jp.close();
                    } catch (IOException e) {
                        mainBus.post(new PasswordResetResponse(e));
                        return;
                    } finally {
                        response.body().close();
                    }

                    mainBus.post(new PasswordResetResponse(message));
                } else {
                    // A non-success status is wrapped in an IOException whose message is just the
                    // code, for example "404", so callers handle it like a transport failure.
                    mainBus.post(new PasswordResetResponse(new IOException("" + response.code())));
                }
            }
        };
        Call call = httpClient.newCall(httpRequest);
        call.enqueue(callback);
    }

    public void unregister() {
        mainBus.unregister(this);
    }
}
