/*
 * Reads a user's id and display name from one JSON object with Jackson's streaming parser, filling
 * the public fields. Writing JSON is not supported.
 */
package com.fenrilix.clouddrive.model.login;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class User implements StreamingJsonConverter {

    public String userId;
    public String name;

    private static final String API_USER_ID = "UserId";
    private static final String API_NAME = "Name";

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // The caller must leave the parser on START_OBJECT. Every field name is followed by one
        // nextToken onto its value before the match.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            if (API_USER_ID.equals(fieldName)) {
                userId = parser.getText();
            } else if (API_NAME.equals(fieldName)) {
                name = parser.getText();
            } else {
                // Unknown fields are skipped whole, so extra nested data in the response is
                // ignored.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jsonGen) throws IOException {
        throw new UnsupportedOperationException();
    }
}
