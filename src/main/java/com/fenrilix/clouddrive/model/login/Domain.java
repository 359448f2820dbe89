/*
 * Reads a domain record (its id, name and URL) out of one JSON object with Jackson's streaming
 * parser, filling the public fields as it goes. Only reading is supported, because toJson throws
 * UnsupportedOperationException.
 */
package com.fenrilix.clouddrive.model.login;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class Domain implements StreamingJsonConverter {

    public String domainId;

    public String domainName;
    public String url;

    private static final String API_DOMAIN_ID = "DomainId";
    private static final String API_URL = "Url";
    private static final String API_DOMAIN_NAME = "DomainName";

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // The caller must leave the parser on the object's START_OBJECT. Each pass reads a field
        // name, then steps onto its value. The loop ends at the matching END_OBJECT.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            if (API_DOMAIN_ID.equals(fieldName)) {
                domainId = parser.getText();
            } else if (API_URL.equals(fieldName)) {
                url = parser.getText();
            } else if (API_DOMAIN_NAME.equals(fieldName)) {
                domainName = parser.getText();
            } else {
                // skipChildren jumps past a whole nested object or array, so unknown fields can't
                // knock the loop out of step. It does nothing for scalar values.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jsonGen) {
        throw new UnsupportedOperationException();
    }
}
