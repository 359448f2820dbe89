/*
 * Parses a login response object into the primary user domain, a wipe flag, an error code, a
 * device id, the user and a list of user domains. Nested objects are handed to UserDomain and
 * User, each of which reads until its own END_OBJECT, so the shared parser comes back to this loop
 * positioned after that object. The server's string error code becomes one of the int constants
 * below.
 */
package com.fenrilix.clouddrive.model.login;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class UserData implements StreamingJsonConverter {

    /**
     * Values that getErrorCode can return once an ErrorCode field has been read. If the field is
     * absent, errorCode keeps its default of 0, which matches none of these.
     */
    public static final int ERROR_CODE_OTHER = -1;
    public static final int ERROR_CODE_LOGIN_SUCCESS = 100;
    public static final int ERROR_CODE_LOGIN_FAIL = 101;
    public static final int ERROR_CODE_CLEAR_AND_TRY_AGAIN = 107;
    public static final int ERROR_CODE_TRY_AGAIN = 999;

    @Retention(RetentionPolicy.SOURCE)
    public @interface UserDataErrorCode {}

    public UserDomain primaryUserDomain;
    public boolean wipe;
    /**
     * Set only by fromJson and read through getErrorCode.
     */
    private int errorCode;
    public String deviceId;
    public User user;
    public List<UserDomain> userDomains;

    private static final String API_PRIMARY_USER_DOMAIN = "PrimaryUserDomain";
    private static final String API_WIPE = "Wipe";
    private static final String API_ERROR_CODE = "ErrorCode";
    private static final String API_USER_DOMAINS = "UserDomains";
    private static final String API_DEVICE_ID = "DeviceId";
    private static final String API_USER = "User";

    @Override
    public void fromJson(JsonParser parser) throws IOException {

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            if (API_PRIMARY_USER_DOMAIN.equals(fieldName)) {
                // A JSON null leaves the field null. Calling fromJson on a null value would make
                // the nested loop look for an END_OBJECT that belongs to this object.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    primaryUserDomain = new UserDomain();
                    primaryUserDomain.fromJson(parser);
                }
            } else if (API_WIPE.equals(fieldName)) {
                wipe = parser.getBooleanValue();
            } else if (API_ERROR_CODE.equals(fieldName)) {
                // The text is matched exactly. For example, "U107" gives 107
                // (ERROR_CODE_CLEAR_AND_TRY_AGAIN), while "U200", or a JSON null whose text is
                // "null", gives -1.
                switch (parser.getText()) {
                    case "U100":
                        errorCode = ERROR_CODE_LOGIN_SUCCESS;
                        break;
                    case "U101":
                        errorCode = ERROR_CODE_LOGIN_FAIL;
                        break;
                    case "U107":
                        errorCode = ERROR_CODE_CLEAR_AND_TRY_AGAIN;
                        break;
                    case "U999":
                        errorCode = ERROR_CODE_TRY_AGAIN;
                        break;
                    default:
                        errorCode = ERROR_CODE_OTHER;
                }
            } else if (API_USER_DOMAINS.equals(fieldName)) {
                // The list is created before the null check. A present but null UserDomains gives
                // an empty list, while a missing field leaves userDomains null.
                userDomains = new ArrayList<>();
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // Null entries in the array are dropped, so the list can be shorter than
                        // the JSON array.
                        if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            UserDomain ud = new UserDomain();
                            ud.fromJson(parser);
                            userDomains.add(ud);
                        }
                    }
                }
            } else if (API_DEVICE_ID.equals(fieldName)) {
                deviceId = parser.getText();
            } else if (API_USER.equals(fieldName)) {
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    user = new User();
                    user.fromJson(parser);
                }
            } else {
                // Any other field, nested or not, is skipped whole.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator jsonGen) {
        throw new UnsupportedOperationException();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
