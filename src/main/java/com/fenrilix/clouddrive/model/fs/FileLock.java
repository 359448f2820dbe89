/*
 * Reads a lock flag and the lock holder's name from one JSON object; RfVirtualFile copies both
 * onto itself after parsing, and toJson throws.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class FileLock implements StreamingJsonConverter {

    private static final String API_IS_LOCKED = "IsLocked";
    private static final String API_LOCKED_BY = "LockedBy";

    /**
     * These defaults remain when a key is missing or when no parsing happens, which gives an
     * unlocked state with an empty holder.
     */
    public boolean isLocked = false;
    public String lockedBy = "";

    @Override
    public void fromJson(JsonParser jp) throws IOException {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (API_IS_LOCKED.equals(fieldName)) {
                this.isLocked = jp.getBooleanValue();
            }
            else
            if (API_LOCKED_BY.equals(fieldName)) {
                this.lockedBy = jp.getText();
            }
            else {
                jp.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jg) throws IOException {
        throw new UnsupportedOperationException();
    }
}
