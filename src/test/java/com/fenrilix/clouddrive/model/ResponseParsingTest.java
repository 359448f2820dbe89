/*
 * Tests how the model classes read JSON from the servers, through StreamingJsonConverter.fromJson
 * and JsonConverter.fromBody. The parse helper turns single quotes into double quotes, so the JSON
 * can be written without escapes. It then advances the parser to the first token and hands it to
 * the target, which fills its own fields and is returned.
 */
package com.fenrilix.clouddrive.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fenrilix.clouddrive.model.fileops.FileChunkUploadResponse;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.converters.JsonConverter;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import org.junit.Test;

import java.io.IOException;

import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;

/** The servers' replies as the services read them: the parser stands on the first token. */
public class ResponseParsingTest {
    private static <T extends StreamingJsonConverter> T parse(T target, String json) throws IOException {
        JsonParser parser = new JsonFactory().createParser(json.replace('\'', '"'));
        parser.nextToken();
        target.fromJson(parser);
        return target;
    }

    @Test
    public void aFinishedUploadIsDoneWhateverComesBeforeItsJournalEvent() throws Exception {
        // Data and Code come before ClientJournalEvent, and the result must still be DONE, with
        // the event's transmit id read.
        FileChunkUploadResponse done = parse(new FileChunkUploadResponse(201),
                "{'Data':{'Code':5},'Code':0,'ClientJournalEvent':{'TransmitId':'t'}}");
        assertEquals(FileChunkUploadResponse.DONE, done.getResponseCode());
        assertEquals("t", done.fileJournalEvent.transmitId);
    }

    @Test
    public void theProfileSkipsOtherTopLevelValues() throws Exception {
        // Meta also holds a Cookie key; only the one under Data may be taken.
        DomainMaster master = parse(new DomainMaster(), "{'Meta':{'Cookie':'no'},'Data':{'Cookie':'c'}}");
        assertEquals("c", master.cookie);
    }

    @Test
    public void aNullParentIsNoId() throws Exception {
        // A JSON null under ParrentId must give a null parentId, and parsing must go on to read
        // PublicName.
        RfVirtualFile file = parse(new RfVirtualFile(), "{'ParrentId':null,'PublicName':'a.txt'}");
        assertNull(file.parentId);
        assertEquals("a.txt", file.publicName);
    }

    /**
     * The timeout catches a parser loop that never gets past the nested Link object or the null
     * Data.
     */
    @Test(timeout = 5000)
    public void aPublicLinkIsReadPastNestedValuesAndANullDataHasNone() throws Exception {
        assertEquals("https://l", parse(new PublicLinkApiResponse(),
                "{'Data':{'Link':{'Id':1},'FullLink':'https://l'},'Code':0}").fullLink);
        assertNull(parse(new PublicLinkApiResponse(), "{'Data':null,'Code':7}").fullLink);
    }

    @Test
    public void aBodyThatDoesNotParseIsAConversionError() {
        try {
            // The body stops after Data's colon, and this truncated JSON must surface as
            // Retrofit's ConversionException.
            new JsonConverter().fromBody(new TypedByteArray("application/json", "{\"Data\":".getBytes()), DomainMaster.class);
            fail("no error");
        } catch (ConversionException expected) {
        }
    }
}
