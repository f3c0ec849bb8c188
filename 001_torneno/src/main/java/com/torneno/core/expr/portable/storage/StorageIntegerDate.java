/*
 * Converts date values held as int day numbers to and from java.sql.Date objects and JSON.
 * Integer.MIN_VALUE is read back as null, while Integer.MAX_VALUE and -Integer.MAX_VALUE map to
 * the extreme long millisecond values at either end. toJson writes a quoted date string when the
 * value converts and its year passes the context check, and a plain number otherwise.
 * fromJsonToken accepts either form back. The single shared instance hands array work to
 * StorageIntegerDateArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.expr.portable.common.WarningDetection;
import com.torneno.core.type.Cast;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageIntegerDate extends StorageInteger {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(StorageIntegerDate.class);
  /**
   * Day numbers treated as positive and negative infinity; they are kept apart from
   * Integer.MIN_VALUE, which the conversions below treat as null.
   */
  private static final int INTEGER_INFINITY = Integer.MAX_VALUE;
  private static final int INTEGER_NINFINITY = -Integer.MAX_VALUE;
  /**
   * Boxed marker that the static toJson puts in place of a null value, so the int comparisons
   * below can unbox safely.
   */
  private static final Integer MIN_VALUE_OBJECT = Integer.MIN_VALUE;
  private static final StorageIntegerDate INSTANCE = new StorageIntegerDate();

  /** constructor declared protected to discourage non-singleton-reference usage */
  protected StorageIntegerDate() {}

  public static StorageIntegerDate getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerDateArray getArrayStorage() {
    return StorageIntegerDateArray.getInstance();
  }

  static final Integer[] EMPTY_ARRAY = new Integer[0];
  static final Date[] EMPTY_TV_ARRAY = new Date[0];

  @Override
  public Object[] newArrayTypedValueStorage(Type expectedType,
      int size) {
    // Size zero reuses one shared empty Date array; a negative size throws
    // NegativeArraySizeException from the allocation.
    return size != 0 ? new Date[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Integer fromTypedValueStorage(Type<Integer> expectedType, Object typedValueStorage) {
    // java.sql.Date extends java.util.Date, so this check must come first; with the checks
    // swapped, every proper java.sql.Date would take the warning path.
    if (typedValueStorage instanceof java.sql.Date) {
      return DateTimeUtils.toKDate((Date) typedValueStorage);
    }
    if (typedValueStorage instanceof java.util.Date) {
      // Any other java.util.Date is rewrapped with the same millisecond value and converted after
      // a warning is logged; non-Date input yields null.
      java.sql.Date target = new java.sql.Date(((java.util.Date) typedValueStorage).getTime());
      LOG.warn("Wrong Java class used to represent a " + java.sql.Date.class.getName() + " instance." +
          " An instance of type " + typedValueStorage.getClass().getName() + " (" + typedValueStorage
          + ") was received, where an instance of type " + java.sql.Date.class.getName() + " was expected." +
          " Auto-converting to type " + java.sql.Date.class.getName() + " (" + target + ").");
      return DateTimeUtils.toKDate(target);
    }

    return null;
  }

  @Override
  public Integer fromTypedValueStorageElement(Type<Integer> expectedType, Object typedValueStorage) {
    // Same checks as fromTypedValueStorage, but unrecognized input yields
    // Constants.INTEGER_NULL_OBJECT instead of a Java null.
    if (typedValueStorage instanceof java.sql.Date) {
      return DateTimeUtils.toKDate((Date) typedValueStorage);
    }
    if (typedValueStorage instanceof java.util.Date) {
      java.sql.Date target = new java.sql.Date(((java.util.Date) typedValueStorage).getTime());
      LOG.warn("Wrong Java class used to represent a " + java.sql.Date.class.getName() + " instance." +
          " An instance of type " + typedValueStorage.getClass().getName() + " (" + typedValueStorage
          + ") was received, where an instance of type " + java.sql.Date.class.getName() + " was expected." +
          " Auto-converting to type " + java.sql.Date.class.getName() + " (" + target + ").");
      return DateTimeUtils.toKDate(target);
    }

    return Constants.INTEGER_NULL_OBJECT;
  }

  @Override
  public Date toTypedValueStorage(Type<Integer> expectedType, Object storageValue) {
    Integer o = (Integer) storageValue;

    if (o == null) {
      return null;
    }

    int idate = o;
    // Both a null Integer and Integer.MIN_VALUE come back as a null Date.
    if (Integer.MIN_VALUE == idate) {
      return null;
    }

    WarningDetection.date(idate);

    // use longs going forward in case we have to deal with NInfinity
    long ms; // return value

    // The infinity markers skip the day arithmetic and map straight to the extreme long
    // millisecond values.
    if (idate == Integer.MAX_VALUE) {
      ms = Long.MAX_VALUE;
    } else if (idate == -Integer.MAX_VALUE) {
      ms = Long.MIN_VALUE;
    } else {
      ms = toJavaDate(idate);
    }

    WarningDetection.ms(ms);

    return new java.sql.Date(ms);
  }

  /**
   * Adds a fixed offset of 23741 days and multiplies by the 86400000 milliseconds in a day; for
   * example kDate -23741 gives 0 and kDate -23740 gives 86400000.
   */
  private static final long toJavaDate(int kDate) {
    return 86400000L * (kDate + 23741);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Integer value, Type type) throws IOException {
    toJson(jsonContext, writer, value);
  }

  public static void toJson(JsonContext jsonContext, Writer writer, Integer value) throws IOException {
    Date date;
    // The first numeric fallback below writes ivalue, while the later two write the original
    // value.
    Integer ivalue = value == null ? MIN_VALUE_OBJECT : value;

    if (ivalue.intValue() == INTEGER_INFINITY) {
      date = new Date(Long.MAX_VALUE);
    } else if (ivalue.intValue() == INTEGER_NINFINITY) {
      date = new Date(Long.MIN_VALUE);
    } else {
      date = Cast.toJavaDate(ivalue);
    }
    // The int is written as a number in three cases: Cast.toJavaDate returns null,
    // Cast.validateKTimeStamp rejects it, or the year fails jsonContext.isValidYear. Date.getYear
    // counts from 1900, so 1900 is added first. Otherwise the formatted date is written in quotes.
    if (date == null) {
      toJson(writer, ivalue);
    } else if (!Cast.validateKTimeStamp(ivalue.intValue())) {
      // date out of range
      toJson(writer, value);
    } else if (!jsonContext.isValidYear((long) date.getYear() + 1900)) {
      // keep large years as numbers
      toJson(writer, value);
    } else {
      writer.write('"');
      String dateString = jsonContext.getDateFormat().format(Instant.ofEpochMilli(date.getTime()));
      // A leading '+' that the formatter may emit, as java.time ISO formats do for years beyond
      // four digits, is dropped.
      if (dateString.length() > 0 && dateString.charAt(0) == '+') {
        writer.write(dateString.substring(1));
      } else {
        writer.write(dateString);
      }
      writer.write('"');
    }
  }

  @Override
  public Integer fromJson(Type type, JsonReader reader) throws IOException {
    Object jsonToken = reader.next();
    // A missing token or JSON null reads as a Java null here, unlike fromJsonToken, which returns
    // the Integer.MIN_VALUE marker for the same input.
    if (jsonToken == null || JsonReader.NULL.equals(jsonToken)) {
      return null;
    }
    return fromJsonToken(jsonToken);
  }

  public static int fromJsonToken(Object jsonToken) {
    if (jsonToken == null || JsonReader.NULL.equals(jsonToken)) {
      return Integer.MIN_VALUE;
    } else if (jsonToken instanceof Number) {
      // Numbers are taken as the day number directly; intValue truncates a fractional or
      // out-of-range number.
      return ((Number) jsonToken).intValue();
    } else if (jsonToken instanceof String) {
      String string = (String) jsonToken;
      // Strings are parsed as an ISO 8601 date, set to midnight UTC, and turned into the day
      // number through epoch milliseconds; text the formatter cannot parse makes it throw.
      Instant instant = JsonContext.ISO_8601_DATE.parse(string, LocalDate::from).atStartOfDay()
              .toInstant(ZoneOffset.UTC);
      long ms = instant.toEpochMilli();
      return DateTimeUtils.toKDate(ms);
    } else {
      // the input is something odd
      throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.NULL, "Number date", "String date" );
    }
  }
}
