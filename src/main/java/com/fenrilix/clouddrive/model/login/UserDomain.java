/*
 * Reads one user-domain entry, made of a nested domain and its token, from a JSON object with the
 * streaming parser. The nested Domain consumes its own object on the shared parser before this
 * loop moves on.
 */
package com.fenrilix.clouddrive.model.login;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class UserDomain implements StreamingJsonConverter {

    public Domain domain;
    public String userDomainToken;

    private static final String API_DOMAIN = "Domain";
    private static final String API_USER_DOMAIN_TOKEN = "UserDomainToken";

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            if (API_DOMAIN.equals(fieldName)) {
                // A JSON null leaves domain null instead of handing a null token to
                // Domain.fromJson, whose loop expects an object.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    domain = new Domain();
                    domain.fromJson(parser);
                }
            } else if (API_USER_DOMAIN_TOKEN.equals(fieldName)) {
                userDomainToken = parser.getText();
            } else {
                // Unknown fields are skipped, including nested objects and arrays.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jsonGen) {
        throw new UnsupportedOperationException();
    }
}
