/*
 * Parses a file-journal reply of the form {"Code": n, "Data": {...}} into a response code and an
 * optional Data object. Data in turn may hold an upload URL, a transmit id and a nested
 * FileJournalEvent. fromJson fills these top down and creates each nested object only when its
 * JSON value is not null. The getters then walk that chain and return null wherever a link is
 * missing. Only reading is supported, and each toJson here throws.
 */
package com.fenrilix.clouddrive.model.fileops;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.model.fs.RfVirtualFile;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileJournalResponse implements StreamingJsonConverter
{
  private static final String API_RESPONSE_CODE = "Code";
  private static final String API_RESPONSE_DATA = "Data";

  /**
   * A reply without Code leaves responseCode at 0 on a fresh instance, which reads as
   * DENIED_ACCESS.
   */
  public static final int DENIED_ACCESS = 0;
  public static final int SUCCESS = 1;
  public static final int CONFLICT = 2;
  public static final int DUPLICATE = 3;
  public static final int NO_REQUEST = 4;
  public static final int NOT_YET_IMPLEMENTED = 5;
  public static final int INSUFFICIENT_DATA = 6;
  public static final int ALREADY_EXIST = 7;
  public static final int FAILED_TALKING_TO_SERVER = 8;
  public static final int IGNORE_DELETE = 9;
  public static final int ENTITY_NOT_FOUND = 10;
  public static final int STORAGE_LIMIT_EXCEEDED = 11;
  public static final int ILLEGAL_CHARACTERS = 12;
  public static final int PARENT_NOT_FOUND = 13;
  public static final int JOURNAL_ALREADY_EXISTS = 14;
  public static final int FILE_LOCKED = 15;

  public Data data;
  @FileResponseCode
  private int responseCode;

  public int getResponseCode()
  {
    return responseCode;
  }

  public RfVirtualFile getVirtualFile()
  {
    if (data != null && data.fileJournalEvent != null)
      return data.fileJournalEvent.virtualFile;

    return null;
  }

  public String getUploadUrl()
  {
    if (data != null)
      return data.uploadUrl;

    return null;
  }

  /**
   * Takes the id from the nested journal event, not from Data's own TransmitId field. It is
   * therefore null when ClientJournalEvent is absent, even if Data.TransmitId was sent.
   */
  public String getTransmitId()
  {
    if (data != null && data.fileJournalEvent != null)
      return data.fileJournalEvent.transmitId;

    return null;
  }

  public class Data implements StreamingJsonConverter
  {
    private static final String API_TRANSMIT_ID = "TransmitId";
    private static final String API_FILE_JOURNAL_EVENT = "ClientJournalEvent";
    private static final String API_UPLOAD_URL = "Url";

    public String uploadUrl;
    public String transmitId;
    public FileJournalEvent fileJournalEvent;

    @Override
    public void fromJson(final JsonParser parser) throws IOException
    {
      while (parser.nextToken() != JsonToken.END_OBJECT)
      {
        final String fieldName = parser.getCurrentName();
        parser.nextToken();
        if (API_TRANSMIT_ID.equals(fieldName))
        {
          // The null check matters because getText on a JSON null yields the text "null". With the
          // check, a null value becomes a Java null instead.
          transmitId = parser.getCurrentToken() != JsonToken.VALUE_NULL
                       ? parser.getText() : null;
        }
        else if (API_UPLOAD_URL.equals(fieldName))
        {
          uploadUrl = parser.getCurrentToken() != JsonToken.VALUE_NULL
                      ? parser.getText() : null;
        }
        else if (API_FILE_JOURNAL_EVENT.equals(fieldName))
        {
          // Delegation relies on FileJournalEvent.fromJson starting at this START_OBJECT and
          // stopping at its END_OBJECT, which returns the parser to this loop's level.
          if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
          {
            fileJournalEvent = new FileJournalEvent();
            fileJournalEvent.fromJson(parser);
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

  @Override
  public void fromJson(final JsonParser parser) throws IOException
  {
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      final String fieldName = parser.getCurrentName();
      parser.nextToken();
      if (API_RESPONSE_CODE.equals(fieldName))
      {
        responseCode = parser.getIntValue();
      }
      else if (API_RESPONSE_DATA.equals(fieldName))
      {
        // With {"Code":1,"Data":null}, data is not assigned (null on a fresh instance).
        // getUploadUrl, getVirtualFile and getTransmitId then all return null, while
        // getResponseCode returns SUCCESS.
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
        {
          data = new Data();
          data.fromJson(parser);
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

  @Retention(RetentionPolicy.SOURCE)
  public @interface FileResponseCode {}
}
