/*
 * Holds the singleton storage handler for TimestampWithTimezone values, which pair a double
 * timestamp with a time zone. It converts incoming objects into that form: Object[] triples,
 * ArrayLists, numbers, and java.sql.Timestamp or java.util.Date, with GMT as the zone for the last
 * two. It also feeds a byte stream for hashing and reads and writes a two-key JSON object. Values
 * are treated as immutable, so copies and typed-storage round trips pass the same instance
 * through. The singleton and the shared empty array are set in the static block at the end of the
 * class.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.TimeZoneConstants;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.PortableDateTimeFormatter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StorageTimestampWithTimezone extends StorageNullableAtom<TimestampWithTimezone> {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(StorageTimestampWithTimezone.class);
  /**
   * Assigned in the static initializer at the bottom of the class rather than inline.
   */
  private static final StorageTimestampWithTimezone INSTANCE;
  /**
   * Shared zero-length array returned by newArray(0) and by the array storage's getDefault;
   * reusing it is harmless because a zero-length array has no slots to change.
   */
  static final TimestampWithTimezone[] EMPTY_ARRAY;
  private static final int MEMORY_WEIGHT = 1;

  private StorageTimestampWithTimezone() {
    // Singleton
  }

  public static StorageTimestampWithTimezone getInstance() {
    return INSTANCE;
  }

  public StorageTimestampWithTimezoneArray getArrayStorage() {
    return StorageTimestampWithTimezoneArray.getInstance();
  }

  public Class getStorageClass() {
    return TimestampWithTimezone.class;
  }

  public boolean isInstance(Object o) {
    return o instanceof TimestampWithTimezone;
  }

  public TimestampWithTimezone[] newArray(int size) {
    return size != 0 ? new TimestampWithTimezone[size] : EMPTY_ARRAY;
  }

  public long getMemoryWeight(TimestampWithTimezone storageValue) {
    // Null weighs 0 and every non-null value weighs 1, whatever its zone.
    return storageValue == null ? 0L : 1L;
  }

  public boolean isImmutable() {
    return true;
  }

  /**
   * The default is a plain Java null, while getNull below returns the TimestampWithTimezone.NULL
   * sentinel; callers must not treat the two as the same value.
   */
  public TimestampWithTimezone getDefault() {
    return null;
  }

  public TimestampWithTimezone getNull() {
    return TimestampWithTimezone.NULL;
  }

  /**
   * Accepted inputs, in order: a TimestampWithTimezone as is, an Object[] of exactly three
   * elements, any ArrayList, or a Number taken as the double timestamp. An Object[] of any other
   * length falls through to the error.
   */
  public TimestampWithTimezone storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    } else if (isInstance(value)) {
      return (TimestampWithTimezone) value;
    } else {
      if (value instanceof Object[]) {
        final Object[] array = (Object[]) value;
        final int length = array.length;
        if (length == 3) {
          return new TimestampWithTimezone(array);
        }
      }
      if (value instanceof ArrayList) {
        return new TimestampWithTimezone((ArrayList) value);
      }
      if (value instanceof Number) {
        return new TimestampWithTimezone(((Number) value).doubleValue());
      }
      throw storageValueOfError(expectedType, value);
    }
  }

  public Object toTypedValueStorage(Type<TimestampWithTimezone> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof TimestampWithTimezone) {
      return (TimestampWithTimezone) storageValue;
    }
    throw new IllegalArgumentException("Invalid class: " + storageValue.getClass());
  }

  /**
   * Unlike storageValueOf, an Object[] here reaches the constructor with no length check, and
   * neither Number nor ArrayList is accepted.
   */
  public TimestampWithTimezone fromTypedValueStorage(
      Type<TimestampWithTimezone> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }

    if (typedValueStorage instanceof TimestampWithTimezone) {
      return (TimestampWithTimezone) typedValueStorage;
    }

    Timestamp target;
    // Timestamp is tested before Date because java.sql.Timestamp extends java.util.Date; in the
    // other order, every Timestamp would take the logging branch.
    if (typedValueStorage instanceof Timestamp) {
      target = (Timestamp) typedValueStorage;
      return new TimestampWithTimezone(target, TimeZoneConstants.GMT);
    } else if (typedValueStorage instanceof Date) {
      // A plain Date is rebuilt as a Timestamp from its epoch milliseconds. The mismatch is logged
      // at error level and then accepted with GMT rather than rejected.
      target = new Timestamp(((Date) typedValueStorage).getTime());
      String receivedClassName = typedValueStorage.getClass().getName();
      LOG.error(
          "Incorrect type ("
              + receivedClassName
              + ") for DateTime variable ("
              + typedValueStorage
              + "). Expected Type: "
              + Timestamp.class.getName()
              + ". Auto-correcting to \""
              + target
              + "\"");
      return new TimestampWithTimezone(target, TimeZoneConstants.GMT);
    }

    if (typedValueStorage instanceof Object[]) {
      return new TimestampWithTimezone((Object[]) typedValueStorage);
    }
    throw new IllegalArgumentException("Invalid class: " + typedValueStorage.getClass());
  }

  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((TimestampWithTimezone) storageValue).asParameter();
  }

  /**
   * isImmutable returns true, so sharing the instance stands in for a copy.
   */
  public TimestampWithTimezone deepCopyOf(TimestampWithTimezone object) {
    return object;
  }

  public void writeBytesOfValue(
      ByteProcessingOutputStream outputStream,
      Type<TimestampWithTimezone> type,
      TimestampWithTimezone value) {
    // Writes the double timestamp, then the zone ID only when a zone is present; a value without a
    // zone contributes the double alone.
    outputStream.writeDouble(value.getTimestamp());
    final TimeZone tz = value.getTimeZone();
    final String tzId = tz == null ? null : tz.getID();
    if (tzId != null) {
      outputStream.writeString(tzId);
    }
  }

  @Override
  protected int computeStructuralHashOfValue(Object value) {
    return ((TimestampWithTimezone) value).structuralHashCode();
  }

  /**
   * Output shape is {"<tsKey>":<timestamp>,"<tzKey>":"<zoneId>"}, with both keys taken from the
   * context's JsonConstants. The timestamp goes through StorageDoubleTimestamp using the
   * lower-level context, and the zone ID comes from the environment's PortableDateTimeFormatter.
   */
  public void toJson(
      JsonContext jsonContext, Writer writer, TimestampWithTimezone value, Type type)
      throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      JsonConstants jsonConstants = jsonContext.getJsonConstants();
      writer.write("{\"");
      writer.write(jsonConstants.getTimestampWithTzTsKey());
      writer.write("\":");
      StorageDoubleTimestamp.toJson(
          jsonContext.getLowerLevelContext(), writer, value.getTimestamp());
      writer.write(",\"");
      writer.write(jsonConstants.getTimestampWithTzTzKey());
      writer.write("\":\"");

      PortableDateTimeFormatter dateTimeFormatter =
          EvaluationEnvironment.getPortableDateTimeFormatter();
      writer.write(dateTimeFormatter.timeZoneId(value.getTimeZone()).getId());
      writer.write("\"}");
    }
  }

  /**
   * Reads the object in the exact order toJson writes it: the timestamp key first, then the zone
   * key. A document with the keys swapped or with extra keys fails inside expectString or
   * expectKeyword.
   */
  public TimestampWithTimezone fromJson(Type type, JsonReader reader) {
    Object jsonToken = reader.next();
    if (jsonToken == null || JsonReader.NULL.equals(jsonToken)) {
      return null;
    }
    if (!JsonReader.OPEN_BRACE.equals(jsonToken)) {
      throw JsonRuntimeException.receivedButExpected(
          jsonToken, JsonReader.NULL, JsonReader.OPEN_BRACE);
    }

    JsonConstants jsonConstants = reader.getJsonConstants();
    reader.expectString(jsonConstants.getTimestampWithTzTsKey());
    reader.expectKeyword(JsonReader.COLON);
    Object timestampObject = reader.next();
    reader.expectKeyword(JsonReader.COMMA);
    reader.expectString(jsonConstants.getTimestampWithTzTzKey());
    reader.expectKeyword(JsonReader.COLON);
    String zoneId = reader.nextString();
    reader.expectKeyword(JsonReader.CLOSE_BRACE);

    // The timestamp may be a JSON number, a string parsed by StorageDoubleTimestamp, or null,
    // which gives a value with a null timestamp but the zone read. Any other token type raises an
    // error naming String and Number as the expected types.
    if (timestampObject instanceof Number) {
      return new TimestampWithTimezone(((Number) timestampObject).doubleValue(), zoneId);
    } else if (timestampObject instanceof String) {
      String timestampString = (String) timestampObject;
      return new TimestampWithTimezone(
          StorageDoubleTimestamp.doubleTimestampFromJsonString(timestampString), zoneId);
    } else if (timestampObject == null || JsonReader.NULL.equals(timestampObject)) {
      return new TimestampWithTimezone(null, zoneId);
    }

    throw JsonRuntimeException.receivedButExpected(timestampObject, "String", "Number");
  }

  static {
    // Runs after the field declarations, so getInstance only returns null if it is called during
    // class initialization itself.
    INSTANCE = new StorageTimestampWithTimezone();
    EMPTY_ARRAY = new TimestampWithTimezone[0];
  }
}
