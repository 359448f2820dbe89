/*
 * Reads one share entry from JSON by matching each field name against fixed key strings and
 * copying text, numbers and flags into public fields. The nested access-control object is read by
 * ShareAcl.fromJson with the parser left on its opening token. Any key not listed is skipped
 * together with its whole subtree. Only parsing is implemented; toJson throws.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class ManagedShare implements StreamingJsonConverter {

    private static final String API_VSHARE_ID                = "VshareId";
    private static final String API_SHARE_ID                 = "ShareId";
    private static final String API_VSHARE_NAME              = "VshareName";
    private static final String API_SHARE_NAME               = "ShareName";
    /**
     * Keys are compared character for character with the names the JSON carries, so each string
     * here has to stay exactly as written.
     */
    private static final String API_LAST_APPLIED_JOURNAL_TICK = "LastApplyedJournalTick";
    private static final String API_STATUS                   = "Status";
    private static final String API_SHARE_CHANGED            = "ShareChanged";
    private static final String API_FILESHARE                = "Fileshare";
    private static final String API_SHARE_ACL                = "ShareAcl";
    private static final String API_ONLINE                   = "Online";
    private static final String API_SHARE_PATH               = "SharePath";
    private static final String API_SHARE_TYPE               = "ShareType";
    private static final String API_COMPANY_ID               = "CompanyId";
    private static final String API_PARENT_SHARE_ID          = "ParentShareId";
    private static final String API_SUBSHARE_INTERNAL_NAME   = "InternalName";


    public String vshareId;
    public String shareId;
    public String vshareName;
    public String shareName;
    public long lastAppliedJournalTick;
    public int status;
    public boolean shareChanged;
    public String fileshare;
    public ShareAcl shareAcl;
    public boolean online;
    public String sharePath;
    public int shareType;
    public String companyId;
    public String parentShareId;
    public Integer associationType;
    public String subShareInternalName;

    @Override
    public void fromJson(JsonParser jp) throws IOException {
        // Precondition: the current token is this object's START_OBJECT. The loop ends on the
        // matching END_OBJECT, leaving the caller's parser just past the entry.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if (API_VSHARE_ID.equals(fieldName)) {
                // Plain getText is used without a null check. Only parentShareId and
                // subShareInternalName below turn a JSON null into Java null explicitly.
                this.vshareId = jp.getText();
            }
            else
            if (API_SHARE_ID.equals(fieldName)) {
                this.shareId = jp.getText();
            }
            else
            if (API_VSHARE_NAME.equals(fieldName)) {
                this.vshareName = jp.getText();
            }
            else
            if (API_SHARE_NAME.equals(fieldName)) {
                this.shareName = jp.getText();
            }
            else
            if (API_LAST_APPLIED_JOURNAL_TICK.equals(fieldName)) {
                // Read as a 64-bit long, whereas status and shareType use getIntValue, which
                // rejects numbers outside int range.
                this.lastAppliedJournalTick = jp.getLongValue();
            }
            else
            if (API_STATUS.equals(fieldName)) {
                this.status = jp.getIntValue();
            }
            else
            if (API_SHARE_CHANGED.equals(fieldName)) {
                this.shareChanged = jp.getBooleanValue();
            }
            else
            if (API_FILESHARE.equals(fieldName)) {
                this.fileshare = jp.getText();
            }
            else
            if (API_SHARE_ACL.equals(fieldName)) {
                // A JSON null leaves shareAcl null. Calling ShareAcl.fromJson on a null token
                // would make it read the tokens that follow instead of an object.
                if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                    this.shareAcl = new ShareAcl();
                    this.shareAcl.fromJson(jp);
                }
            }
            else
            if (API_ONLINE.equals(fieldName)) {
                this.online = jp.getBooleanValue();
            }
            else
            if (API_SHARE_PATH.equals(fieldName)) {
                this.sharePath = jp.getText();
            }
            else
            if (API_SHARE_TYPE.equals(fieldName)) {
                this.shareType = jp.getIntValue();
            }
            else
            if (API_COMPANY_ID.equals(fieldName)) {
                this.companyId = jp.getText();
            }
            else
            if (API_PARENT_SHARE_ID.equals(fieldName)) {
                this.parentShareId = (jp.getCurrentToken() != JsonToken.VALUE_NULL) ? jp.getText() : null;
            }
            else
            if (API_SUBSHARE_INTERNAL_NAME.equals(fieldName)) {
                // The "InternalName" key lands in subShareInternalName, and a JSON null becomes
                // Java null rather than text.
                this.subShareInternalName = (jp.getCurrentToken() != JsonToken.VALUE_NULL) ? jp.getText() : null;
            }
            else {
                // skipChildren jumps past an object or array value and does nothing for a scalar,
                // so the next nextToken lands on a field name or on the closing brace.
                jp.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jg) {
        throw new UnsupportedOperationException();
    }
}
