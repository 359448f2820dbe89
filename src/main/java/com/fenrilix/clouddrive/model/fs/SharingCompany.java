/*
 * Holds one company entry read from JSON and exposes its id, name and association type only
 * through getters. Because the fields are private, fromJson is the only code shown that sets them.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class SharingCompany implements StreamingJsonConverter {

    // Constants

    private static final String API_COMPANY_ID      = "CompanyId";
    private static final String API_COMPANY_NAME    = "CompanyName";
    private static final String API_ASSOCIATION_TYPE = "AssociationType";

    // Members

    private String companyId;
    private String companyName;
    /**
     * Boxed, so a missing AssociationType key leaves null, which callers can tell apart from a
     * value of 0.
     */
    private Integer associationType;

    // Public Methods

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Integer getAssociationType() {
        return associationType;
    }

    @Override
    public void fromJson(JsonParser jp) throws IOException {
        // Expects the parser on the object's START_OBJECT. After each key the parser steps onto
        // its value, and unknown keys are skipped whole so the loop stays on field names.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (API_COMPANY_ID.equals(fieldName)) {
                this.companyId = jp.getText();
            } else
            if (API_COMPANY_NAME.equals(fieldName)) {
                this.companyName = jp.getText();
            } else
            if (API_ASSOCIATION_TYPE.equals(fieldName)) {
                this.associationType = jp.getIntValue();
            } else {
                jp.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jg) throws IOException {

    }
}
