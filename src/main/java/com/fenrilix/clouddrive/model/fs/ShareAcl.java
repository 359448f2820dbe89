/*
 * Reads one share access-control record from a JSON object: a share id, an ACL type, two rights
 * values, a token and a granting user id. ManagedShare calls it after checking for JSON null.
 * Serialisation throws.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class ShareAcl implements StreamingJsonConverter {

    private static final String API_SHARE_ID           = "ShareId";
    private static final String API_ACL_TYPE           = "AclType";
    private static final String API_SHARE_SHARE_RIGHTS = "ShareShareRights";
    private static final String API_FILE_SHARE_RIGHTS  = "FileShareRights";
    private static final String API_ACL_TOKEN          = "AclToken";
    private final String API_BY_USER_ID = "ByUserId";

    public String shareId;
    public int aclType;
    public int shareShareRights;
    public int fileShareRights;
    public String aclToken;
    public String byUserId;

    @Override
    public void fromJson(JsonParser jp) throws IOException {
        // Expects the parser on START_OBJECT and stops at the matching END_OBJECT. Unknown keys
        // are skipped along with any nested content.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (API_SHARE_ID.equals(fieldName)) {
                this.shareId = jp.getText();
            }
            else
            if (API_ACL_TYPE.equals(fieldName)) {
                // The three int fields use getIntValue, which rejects non-numeric tokens and
                // numbers too large for an int. Missing keys leave these fields at 0.
                this.aclType = jp.getIntValue();
            }
            else
            if (API_SHARE_SHARE_RIGHTS.equals(fieldName)) {
                this.shareShareRights = jp.getIntValue();
            }
            else
            if (API_FILE_SHARE_RIGHTS.equals(fieldName)) {
                this.fileShareRights = jp.getIntValue();
            }
            else
            if (API_ACL_TOKEN.equals(fieldName)) {
                // The token text is kept as the raw string, with no decoding here.
                this.aclToken = jp.getText();
            }
            else
            if (API_BY_USER_ID.equals(fieldName)) {
                this.byUserId = jp.getText();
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
