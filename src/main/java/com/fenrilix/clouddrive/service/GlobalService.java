/*
 * Answers a primary-domain request by calling the global API with the user's email and posting a
 * PrimaryDomainResponse on the given bus. The reply is split on commas, and the second part is
 * used only when there are exactly two parts, so "a,b" gives "b" and any other shape gives a null
 * domain. A failed call posts a response carrying the RetrofitError instead.
 */
package com.fenrilix.clouddrive.service;

import android.text.TextUtils;

import com.fenrilix.clouddrive.api.FenriLixGlobalApi;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainRequest;
import com.fenrilix.clouddrive.service.events.login.PrimaryDomainResponse;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GlobalService {

    private FenriLixGlobalApi api;
    private Bus bus;

    public GlobalService(FenriLixGlobalApi api, Bus bus) {
        this.api = api;
        this.bus = bus;
    }

    @Subscribe
    public void onGetPrimaryDomain(PrimaryDomainRequest request) {
        if (TextUtils.isEmpty("")) {
            api.getPrimaryDomain(request.getUserEmail(), new Callback<String>() {
                @Override
                public void success(String url, Response response) {
                    String domain = null;
                    if (url != null) {
                        String[] spl = url.split(",");
                        if (spl.length == 2)
                            domain = spl[1];
                    }
                    bus.post(new PrimaryDomainResponse(domain));
                }

                @Override
                public void failure(RetrofitError error) {
                    bus.post(new PrimaryDomainResponse(error));
                }
            });
        } else {
            bus.post(new PrimaryDomainResponse(""));
        }
    }
}
