/*
 * Pulls the full public link out of a response object whose Data member is a nested object. It
 * reads only Data.FullLink and skips every other top-level and nested field. Only parsing is
 * supported, as toJson throws.
 */
package com.fenrilix.clouddrive.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

public class PublicLinkApiResponse implements StreamingJsonConverter
{
  private static final String API_DATA = "Data";
  private static final String API_FULL_LINK = "FullLink";

  public String  fullLink;
  public boolean response;

  @Override
  public void fromJson(final JsonParser parser) throws IOException
  {
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      final String fieldName = parser.getCurrentName();
      parser.nextToken();

      // A null Data leaves fullLink null; other values inside Data are skipped whole.
      if (API_DATA.equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL)
      {
        // The inner loop consumes Data up to its own END_OBJECT, so the outer loop resumes at the
        // next top-level field instead of stopping early. For {"Data":{"FullLink":"x","Id":3}} it
        // sets fullLink to x and skips Id.
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
          final String dataFieldName = parser.getCurrentName();
          parser.nextToken();

          if (API_FULL_LINK.equals(dataFieldName))
            fullLink = parser.getText();
          else
            parser.skipChildren();
        }
      }
      else
      {
        parser.skipChildren();
      }
    }
  }

  @Override
  public void toJson(final JsonGenerator generator) throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
