package com.fenrilix.clouddrive.service.converters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * A class implementing this interface can be sent to a server via a retrofit endpoint
 * and it can be automatically converted to a compatible json objects by our RF json
 * format.
 */
public interface StreamingJsonConverter {
    /**
     * Called with the parser already on the first token of the response.
     */
    public void fromJson(JsonParser parser) throws IOException;
    /**
     * The generator is closed by the caller after this returns, so implementations do not need to
     * close it.
     */
    public void toJson(JsonGenerator generator) throws IOException;
}
