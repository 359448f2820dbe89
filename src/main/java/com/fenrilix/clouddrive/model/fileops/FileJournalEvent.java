/*
 * Holds one client journal event and converts it to and from JSON: an integer event type from the
 * constant table, a transmit id, a device id and an optional RfVirtualFile. fromJson fills the
 * fields from an object whose START_OBJECT the parser sits on, and hands any non-null
 * RfVirtualFile value to that class's own fromJson. toJson writes the same four keys back, so both
 * directions share one naming scheme. The event type sits behind a getter and setter, while the
 * other fields are public.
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

public class FileJournalEvent implements StreamingJsonConverter
{
  private static final String API_TRANSMIT_ID = "TransmitId";
  private static final String API_CLIENT_JOURNAL_EVENT_TYPE = "ClientJournalEventType";
  private static final String API_DEVICE_ID = "DeviceId";
  private static final String API_VIRTUAL_FILE = "RfVirtualFile";

  public static final int CREATE = 0;
  public static final int DELETE = 1;
  public static final int RENAME = 2;
  public static final int UPDATE = 3;
  /**
   * Occurs when file attributes change a user changes the last modified time but the file name,
   * extension and size remain the same.
   */
  public static final int FILE_ATTRIBUTES = 4;
  /**
   * Done by the CloudDrive client if the client was not running and a discrepancy exists between
   * what is on the local computer and the files the server knows about.
   */
  public static final int CATCHUP = 5;
  /**
   * Sent from the server
   */
  public static final int DUPLICATE = 6;

  /**
   * Like the codes above, these are matched against the plain int read from
   * ClientJournalEventType. fromJson stores that int without checking that it falls between 0 and
   * 14.
   */
  public static final int CONFLICT_NEW_VERSION = 7;

  public static final int FILE_NOT_PRESENT = 8;

  public static final int IGNORE_DELETE = 9;

  public static final int RENAME_CONFLICT = 10;

  public static final int RECOVER = 11;

  public static final int RESTORE = 12;

  public static final int LOCK = 13;

  public static final int UNLOCK = 14;

  private int clientJournalEventType;
  public String deviceId;
  public RfVirtualFile virtualFile;
  public String transmitId;

  public int getClientJournalEventType()
  {
    return clientJournalEventType;
  }

  /**
   * The annotation has SOURCE retention, so it marks intent only, and any int is stored as given.
   */
  public void setClientJournalEventType(@ClientJournalEventType final int clientJournalEventType)
  {
    this.clientJournalEventType = clientJournalEventType;
  }

  @Override
  public void fromJson(final JsonParser parser) throws IOException
  {
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      final String fieldName = parser.getCurrentName();
      parser.nextToken();

      if (API_TRANSMIT_ID.equals(fieldName))
      {
        transmitId = parser.getText();
      }
      else if (API_CLIENT_JOURNAL_EVENT_TYPE.equals(fieldName))
      {
        clientJournalEventType = parser.getIntValue();
      }
      else if (API_DEVICE_ID.equals(fieldName))
      {
        deviceId = parser.getText();
      }
      else if (API_VIRTUAL_FILE.equals(fieldName))
      {
        // A JSON null leaves virtualFile as it was (null on a fresh instance), so callers must
        // check it before use.
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL)
        {
          virtualFile = new RfVirtualFile();
          virtualFile.fromJson(parser);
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
    generator.writeStartObject();
    generator.writeStringField(API_TRANSMIT_ID, transmitId);
    generator.writeNumberField(API_CLIENT_JOURNAL_EVENT_TYPE, clientJournalEventType);
    generator.writeStringField(API_DEVICE_ID, deviceId);
    generator.writeFieldName(API_VIRTUAL_FILE);
    // Needs virtualFile to be non-null, since its own toJson writes the value that follows the
    // field name.
    virtualFile.toJson(generator);
    generator.writeEndObject();
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface ClientJournalEventType
  {
  }
}
