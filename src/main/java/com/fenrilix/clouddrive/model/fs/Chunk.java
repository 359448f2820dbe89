/*
 * Reads one JSON object holding a list of virtual-file records plus two tick counters into public
 * fields through Jackson's streaming parser; each record reads itself with RfVirtualFile.fromJson,
 * and toJson throws.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Chunk implements StreamingJsonConverter {

    private static final String API_VIRTUAL_FILES = "RfVirtualFiles";
    private static final String API_SHARE_TICK = "ShareTick";
    private static final String API_LARGEST_TICK = "LargestTick";

    public List<RfVirtualFile> rfVirtualFiles;
    public long shareTick;
    public long largestTick;


    @Override
    public void fromJson(JsonParser jp) throws IOException {
        // Expects the parser on the object's START_OBJECT. Each pass reads a field name, steps
        // onto its value, then either consumes the value or skips it, so unknown keys, nested
        // objects included, cannot throw the loop out of step.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (API_VIRTUAL_FILES.equals(fieldName)) {
                // The list is created even when the value is JSON null, so a present key always
                // leaves a non-null list. Null entries inside the array are dropped rather than
                // added.
                this.rfVirtualFiles = new ArrayList<>(200);

                if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                            RfVirtualFile item = new RfVirtualFile();
                            item.fromJson(jp);
                            this.rfVirtualFiles.add(item);
                        }
                    }
                }
            }
            else
            if (API_SHARE_TICK.equals(fieldName)) {
                this.shareTick = jp.getLongValue();
            }
            else
            if (API_LARGEST_TICK.equals(fieldName)) {
                this.largestTick = jp.getLongValue();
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
