/*
 * Reads a password-reset reply object from a streaming JSON parser into four public fields, two
 * int codes and two strings, and supports reading only, as toJson throws. fromJson walks the
 * object's fields one at a time and copies each known key's value, so a field whose key is absent
 * keeps its prior value (0 or null on a fresh instance).
 */
package com.fenrilix.clouddrive.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class PasswordResetMessage implements StreamingJsonConverter
{
  private static final String API_MESSAGE_TYPE = "messageType";
  private static final String API_MESSAGE = "message";
  private static final String API_SEVERITY = "severity";
  private static final String API_RESPONSE_MESSAGE = "ResponceMessage";

  public int messageType;
  public String message;
  public int severity;
  public String responseMessage;

  @Override
  public void fromJson(final JsonParser parser) throws IOException
  {
    // Expects the parser on the object's START_OBJECT token. The loop stops at the matching
    // END_OBJECT because skipChildren consumes unknown values, including nested objects and
    // arrays.
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      final String fieldName = parser.getCurrentName();
      parser.nextToken();

      if (API_MESSAGE_TYPE.equals(fieldName))
        messageType = parser.getIntValue();
      else if (API_MESSAGE.equals(fieldName))
        message = parser.getText();
      else if (API_SEVERITY.equals(fieldName))
        severity = parser.getIntValue();
      else if (API_RESPONSE_MESSAGE.equals(fieldName))
        responseMessage = parser.getText();
      else
        parser.skipChildren();
    }
  }

  @Override
  public void toJson(final JsonGenerator generator) throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
