package com.fenrilix.clouddrive.model.fileops;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Combines the HTTP status given to the constructor with the JSON body to decide the outcome of
 * one uploaded chunk.
 */
public class FileChunkUploadResponse implements StreamingJsonConverter
{
  private static final String API_CODE = "Code";
  private static final String API_MESSAGE = "Message";
  private static final String API_JOURNAL_EVENT = "ClientJournalEvent";
  private static final String API_DATA = "Data";

  /**
   * Local outcome codes stored in responseCode; they are not the server's Code values.
   */
  public static final int SUCCESS = 0;
  public static final int INVALID_POSITION = 1;
  public static final int DONE = 2;
  public static final int FILE_FAILED = 3;

  private int statusCode;
  private String message;
  @FileChunkUploadResponseCode
  private int responseCode;
  public FileJournalEvent fileJournalEvent;
  public InvalidPositionData invalidPositionData;

  public int getResponseCode()
  {
    return responseCode;
  }

  /**
   * Creates a FileChunkUploadResponse object.
   * All responses will have a status code from interpreting the status line of the HTTP result
   *  @param statusCode
   *          An integer representing the result of the HTTP action on the server. 201 indicates the
   *          file has finished uploading, 202 indicates that this chunk of the file has been
   *          received and 400 may carry the data of an invalid position.
   */
  public FileChunkUploadResponse(final int statusCode)
  {
    this.statusCode = statusCode;
  }

  @Override
  public void fromJson(final JsonParser parser) throws IOException
  {
    // Resets state so a reused instance carries nothing over from an earlier parse.
    message = "";
    fileJournalEvent = null;
    invalidPositionData = null;
    int code = 0;
    // The default before any body field is read: 202 means SUCCESS and every other status means
    // FILE_FAILED, unless a later field upgrades it.
    responseCode = (statusCode == 202 ? SUCCESS : FILE_FAILED );
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      final String fieldName = parser.getCurrentName();
      parser.nextToken();

      if (API_CODE.equals(fieldName))
      {
        code = parser.getIntValue();
      }
      else if (API_MESSAGE.equals(fieldName))
      {
        message = parser.getText();
      }
      else if (API_JOURNAL_EVENT.equals(fieldName) && statusCode == 201)
      {
        fileJournalEvent = new FileJournalEvent();
        fileJournalEvent.fromJson(parser);
        responseCode = DONE;
      }
      else if (API_DATA.equals(fieldName))
      {
        // Data is only read under a 400; under any other status it is skipped whole.
        if (statusCode == 400)
        {
          invalidPositionData = new InvalidPositionData();
          invalidPositionData.fromJson(parser);
          responseCode = INVALID_POSITION;
        }
        else
        {
          parser.skipChildren();
        }
      }
      else
      {
        parser.skipChildren();
      }
    }
    // Position data only counts as an invalid position when the server code is 16
    if (responseCode == INVALID_POSITION && code != 16)
    {
      responseCode = FILE_FAILED;
      invalidPositionData = null;
    }
  }

  @Override
  public void toJson(final JsonGenerator generator) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Inner (non-static) class, so it needs an enclosing instance, which is why it is created inside
   * fromJson.
   */
  public class InvalidPositionData implements StreamingJsonConverter
  {
    private static final String API_EXPECTED_LENGTH = "ExpectedLength";
    private static final String API_CURRENT_POSITION = "CurrentPosition";

    /**
     * Fields absent from the reply stay 0.
     */
    private long expectedLength;
    private long currentPosition;

    @Override
    public void fromJson(final JsonParser parser) throws IOException
    {
      while (parser.nextToken() != JsonToken.END_OBJECT)
      {
        final String fieldName = parser.getCurrentName();
        parser.nextToken();

        if (API_CURRENT_POSITION.equals(fieldName))
          currentPosition = parser.getLongValue();
        else if (API_EXPECTED_LENGTH.equals(fieldName))
          expectedLength = parser.getLongValue();
        else
          parser.skipChildren();
      }
    }

    public long getExpectedLength()
    {
      return expectedLength;
    }

    public long getCurrentPosition()
    {
      return currentPosition;
    }

    @Override
    public void toJson(final JsonGenerator generator) throws IOException
    {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Source-only marker for the int code fields; it adds no checks at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface FileChunkUploadResponseCode
  {
  }

}
