/*
 * Parses a response envelope whose content sits under a top-level "Data" object, filling in the
 * user, managed shares, sharing companies, a cookie string and a list of file-cache URLs. Each
 * nested record is handed the parser positioned on its own object and reads itself through its
 * fromJson. Serialisation is not supported.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.model.login.User;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DomainMaster implements StreamingJsonConverter {

    private static final String API_DATA              = "Data";
    private static final String API_USER              = "User";
    private static final String API_MANAGED_SHARES    = "ManagedShares";
    private static final String API_COOKIE            = "Cookie";
    private static final String API_SHARING_COMPANIES = "SharingCompanies";
    private static final String API_FILECACHE_URLS    = "FilecacheUrls";

    public User user;
    public List<ManagedShare> managedShares;
    public List<SharingCompany> sharingCompanies = new ArrayList<>();
    public String cookie;
    public List<String> filecacheUrls;

    @Override
    public void fromJson(JsonParser jp) throws IOException {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            // Top-level fields other than "Data" are skipped whole.
            if (API_DATA.equals(fieldName)) {
                // Same name-then-value stepping as the outer loop, one level down. It stops on the
                // Data object's END_OBJECT, so the outer loop resumes with the next top-level
                // field.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldNameInner = jp.getCurrentName();
                    jp.nextToken();
                    if (API_USER.equals(fieldNameInner)) {
                        // A JSON null leaves user untouched, which is null on a fresh instance,
                        // instead of creating an empty User.
                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                            this.user = new User();
                            this.user.fromJson(jp);
                        }
                    }
                    else
                    if (API_MANAGED_SHARES.equals(fieldNameInner)) {
                        // Replaced each time the key appears. A missing key leaves the field null,
                        // JSON null gives an empty list, and null entries inside the array are
                        // skipped.
                        this.managedShares = new ArrayList<>();

                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                                    ManagedShare ms = new ManagedShare();
                                    ms.fromJson(jp);
                                    this.managedShares.add(ms);
                                }
                            }
                        }
                    }
                    else
                    if (API_COOKIE.equals(fieldNameInner)) {
                        this.cookie = jp.getText();
                    }
                    else
                    if (API_SHARING_COMPANIES.equals(fieldNameInner)) {
                        // Unlike managedShares, this list is created with the object and appended
                        // to, not replaced. It is therefore never null, and a second fromJson call
                        // on the same instance adds to the earlier entries.
                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                                    SharingCompany sc = new SharingCompany();
                                    sc.fromJson(jp);
                                    this.sharingCompanies.add(sc);
                                }
                            }
                        }
                    }
                    else
                    if (API_FILECACHE_URLS.equals(fieldNameInner)) {
                        this.filecacheUrls = new ArrayList<>();
                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                // Each element's text is added as is, without the per-element null
                                // check the other arrays use.
                                this.filecacheUrls.add(jp.getText());
                            }
                        }
                    }
                    else {
                        // Unknown keys inside Data are skipped whole, objects and arrays included,
                        // so the inner loop stays aligned on field names.
                        jp.skipChildren();
                    }
                }
            }
            else {
                jp.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jg) {
        throw new UnsupportedOperationException();
    }
}
