/*
 * Converts, serializes and parses DateWithTimezone values for the expression storage layer through
 * one shared instance from getInstance. storageValueOf and fromTypedValueStorage turn incoming
 * objects into DateWithTimezone. toJson and fromJson write and read one fixed object layout, with
 * the date key first and the zone key second, so the two must change together. writeBytesOfValue
 * feeds the integer date and the zone id to a byte stream. StorageDateWithTimezoneArray supplies
 * the matching array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.TimeZoneConstants;
import com.torneno.core.data.DateWithTimezone;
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

public final class StorageDateWithTimezone extends StorageNullableAtom<DateWithTimezone> {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(StorageDateWithTimezone.class);

  private static final StorageDateWithTimezone INSTANCE = new StorageDateWithTimezone();
  /**
   * Shared zero-length array returned by newArray(0) and by the array storage's getDefault; since
   * it has no elements, one instance serves every caller.
   */
  static final DateWithTimezone[] EMPTY_ARRAY = new DateWithTimezone[0];
  private static final int MEMORY_WEIGHT = 1;

  /* instance */

  private StorageDateWithTimezone() {}

  public static StorageDateWithTimezone getInstance() {
    return INSTANCE;
  }

  /* common methods */

  @Override
  public StorageDateWithTimezoneArray getArrayStorage() {
    return StorageDateWithTimezoneArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return DateWithTimezone.class;
  }

  public boolean isInstance(Object o) {
    return o instanceof DateWithTimezone;
  }

  public DateWithTimezone[] newArray(int size) {
    return (size != 0) ? new DateWithTimezone[size] : EMPTY_ARRAY;
  }

  public long getMemoryWeight(DateWithTimezone dt) {
    // Every non-null value counts as one unit of memory whatever its zone, and null counts as
    // zero.
    return dt == null ? 0 : MEMORY_WEIGHT;
  }

  public boolean isImmutable() {
    return true;
  }

  /* conversion */

  @Override
  public DateWithTimezone storageValueOf(Type expectedType, Object value) {
    if (value == null) return null;
    if (isInstance(value)) return (DateWithTimezone) value;
    // Only a three-element array is taken as the raw JSON object form; any other length falls
    // through to the later checks and, not being an ArrayList or Number, ends in the conversion
    // error.
    if (value instanceof Object[] array) {
      int length = array.length;
      if (length == 3){
        // raw json object form
        return new DateWithTimezone(array);
      }
    }
    if (value instanceof ArrayList) {
      return new DateWithTimezone((ArrayList) value);
    }
    // allow integer values to be converted to unspecified dates
    if (value instanceof Number) return new DateWithTimezone(((Number) value).intValue());
    // Reached for anything that is not null, a DateWithTimezone, a three-element Object[], an
    // ArrayList or a Number; a Number is cut to int first, so 3.9 becomes date 3.
    throw storageValueOfError(expectedType, value);
  }

  @Override
  public DateWithTimezone getDefault() {
    return null;
  }

  @Override
  public DateWithTimezone getNull() {
    // getNull gives the DateWithTimezone.NULL marker while getDefault gives plain null, so a
    // default and a null are different objects.
    return DateWithTimezone.NULL;
  }

  /* typed value storage */

  @Override
  public Object toTypedValueStorage(Type<DateWithTimezone> expectedType, Object storageValue) {
    if (storageValue == null) return null;
    if (storageValue instanceof DateWithTimezone) return (DateWithTimezone) storageValue;
    throw new IllegalArgumentException("Invalid class: " + storageValue.getClass());
  }

  @Override
  public DateWithTimezone fromTypedValueStorage(Type<DateWithTimezone> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) return null;
    if (typedValueStorage instanceof DateWithTimezone)
      return (DateWithTimezone) typedValueStorage;
    // The Timestamp test must come before the Date test because Timestamp extends java.util.Date;
    // in the other order every Timestamp would be logged and rebuilt. Both paths read the instant
    // in GMT.
    if (typedValueStorage instanceof Timestamp)
      return new DateWithTimezone((Timestamp) typedValueStorage, TimeZoneConstants.GMT);
    if (typedValueStorage instanceof Date) {
      // A plain Date is copied into a Timestamp by its millisecond time, logged as an error, then
      // handled like the Timestamp case.
      Timestamp target = new Timestamp(((Date) typedValueStorage).getTime());
      String receivedClassName = typedValueStorage.getClass().getName();
      LOG.error("Incorrect type ("
              +receivedClassName
              +") for DateTime variable ("
              +typedValueStorage
              +"). Expected Type: "
              +Timestamp.class.getName()+". Auto-correcting to \""
              +target+"\"");
      return new DateWithTimezone(target, TimeZoneConstants.GMT);
    }
    // An Object[] goes to the same constructor storageValueOf uses for the raw JSON form, but here
    // its length is not checked.
    if (typedValueStorage instanceof Object[]) return new DateWithTimezone((Object[]) typedValueStorage);
    throw new IllegalArgumentException("Invalid class: " + typedValueStorage.getClass());
  }

  /* parameter value */

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) return null;

    // Any non-null value that is not a DateWithTimezone fails this cast with ClassCastException.
    return ((DateWithTimezone) storageValue).asParameter();
  }

  /* deepCopyOf */

  @Override
  public DateWithTimezone deepCopyOf(DateWithTimezone object) {
    // immutable
    return object;
  }

  /* sizing */

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<DateWithTimezone> type,
          DateWithTimezone value) {
    // value must be non-null. The zone id is written only when present, so a value with no zone
    // adds only the date int to the stream.
    outputStream.writeInt(value.getDate());
    TimeZone tz = value.getTimeZone();
    String tzId = tz == null ? null : tz.getID();
    if (tzId != null) {
      outputStream.writeString(tzId);
    }
  }

  /* print */

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, DateWithTimezone value, Type type)
          throws IOException {
    if (value == null) {
      writer.write("null"); //$NON-NLS-1$
      return;
    }

    JsonConstants jsonConstants = jsonContext.getJsonConstants();

    writer.write("{\""); //$NON-NLS-1$
    writer.write(jsonConstants.getDateKey());
    writer.write("\":"); //$NON-NLS-1$
    int idate = value.getDate();
    StorageIntegerDate.toJson(jsonContext.getLowerLevelContext(), writer, idate);
    writer.write(',');
    writer.write('"');
    writer.write(jsonConstants.getTzKey());
    writer.write("\":"); //$NON-NLS-1$
    // A missing zone is written as JSON null, so the object always has both keys, and the zone is
    // either a quoted id or null.
    if (value.getTimeZone() != null) {
      PortableDateTimeFormatter dateTimeFormatter = EvaluationEnvironment.getPortableDateTimeFormatter();
      writer.write('"');
      writer.write(dateTimeFormatter.timeZoneId(value.getTimeZone()).getId());
      writer.write('"');
    }
    else {
      writer.write("null"); //$NON-NLS-1$
    }
    writer.write("}"); //$NON-NLS-1$
  }

  /* parse */

  @Override
  public DateWithTimezone fromJson(Type type, JsonReader reader) {
    // Accepts JSON null or an object whose keys come in exactly the order toJson writes them, date
    // then zone; reordered keys or extra fields make the expect calls fail.
    Object jsonToken = reader.next();
    if (jsonToken == null || JsonReader.NULL.equals(jsonToken)) return null;
    if (!JsonReader.OPEN_BRACE.equals(jsonToken)) {
      throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.NULL, JsonReader.OPEN_BRACE);
    }

    JsonConstants jsonConstants = reader.getJsonConstants();
    reader.expectString(jsonConstants.getDateKey());
    reader.expectKeyword(JsonReader.COLON);
    Object jsonTokenDate = reader.next();

    reader.expectKeyword(JsonReader.COMMA);
    reader.expectString(jsonConstants.getTzKey());
    reader.expectKeyword(JsonReader.COLON);
    String zoneId = reader.nextString();

    reader.expectKeyword(JsonReader.CLOSE_BRACE);

    // A null date still yields a DateWithTimezone that carries the parsed zone, not a null result.
    if (jsonTokenDate == null || JsonReader.NULL.equals(jsonTokenDate)) return new DateWithTimezone(null, zoneId);

    int idate = StorageIntegerDate.fromJsonToken(jsonTokenDate);
    return new DateWithTimezone(idate, zoneId);
  }

}
