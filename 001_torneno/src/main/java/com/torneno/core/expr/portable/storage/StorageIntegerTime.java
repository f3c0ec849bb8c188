/*
 * Converts times of day held as int millisecond counts to and from java.sql.Time and JSON strings
 * of the form hh:mm:ss.mmmZ, with an optional leading minus. Integer.MIN_VALUE becomes JSON null,
 * and the writer can first normalize the count through DateTimeUtils when the context asks.
 * fromJson splits on colons and rebuilds the count with the multiplier constants, so it reads back
 * what toJson writes.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.DateTimeUtils;

import java.io.IOException;
import java.io.Writer;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageIntegerTime extends StorageInteger {
  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(StorageIntegerTime.class);

  private static final StorageIntegerTime INSTANCE = new StorageIntegerTime();

  /**
   * Unit ratios used to split a millisecond count into fields when writing JSON.
   */
  private static final int MS_PER_SS = 1000;
  private static final int SS_PER_MM = 60;
  private static final int MM_PER_HH = 60;
  
  /**
   * Milliseconds per field, used to rebuild the count when reading JSON; HH_MUL is 60 * 60 * 1000.
   */
  private static final int MS_MUL = 1;
  private static final int SS_MUL = 1000;
  private static final int MM_MUL = 60000;
  private static final int HH_MUL = 3600000;

  public static StorageIntegerTime getInstance() {
    return INSTANCE;
  }

  /** constructor declared protected to discourage non-singleton-reference usage */
  protected StorageIntegerTime() {}

  @Override
  public StorageIntegerTimeArray getArrayStorage() {
    return StorageIntegerTimeArray.getInstance();
  }

  static final Integer[] EMPTY_ARRAY = new Integer[0];
  static final Time[] EMPTY_TV_ARRAY = new Time[0];

  @Override
  public Object[] newArrayTypedValueStorage(Type expectedType, int size) {
    // Size zero reuses one shared empty Time array.
    return size != 0 ? new Time[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Object toTypedValueStorage(Type<Integer> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof Integer) {
      Integer iStorageValue = (Integer)storageValue;
      // The Constants.INTEGER_NULL_OBJECT marker becomes null; any other Integer is normalized
      // through DateTimeUtils before it is wrapped in a Time.
      return iStorageValue.equals(Constants.INTEGER_NULL_OBJECT) ? null : new Time(
          DateTimeUtils.normalizeTime(iStorageValue));
    } else if (storageValue instanceof Double) {
      Double dStorageValue = (Double)storageValue;
      // A Double is converted through a Timestamp, and a null Timestamp yields null; classes other
      // than Integer and Double are rejected.
      Timestamp ts = DateTimeUtils.toJavaTimestamp(dStorageValue);
      return ts == null ? null : DateTimeUtils.toTime(ts);
    } else {
      throw new IllegalArgumentException("Invalid class for Time: "+storageValue.getClass());
    }
  }

  @Override public Integer fromTypedValueStorage(Type<Integer> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof Time) {
      return DateTimeUtils.toKTime((Time)typedValueStorage);
    } else if (typedValueStorage instanceof Date) {
      Time target = new Time(((Date)typedValueStorage).getTime());
      String receivedClassName = typedValueStorage.getClass().getName();
      String logMsg = "Incorrect type (" + receivedClassName + ") for DateTime variable (" +
          typedValueStorage + "). Expected Type: " + Time.class.getName() +
          ". Auto-correcting to \"" + target + "\".";
      // With DEBUG on, a new Throwable is logged so the stack shows which caller passed the wrong
      // class; otherwise only an error line is written.
      if(LOG.isDebugEnabled()){
        LOG.debug(logMsg, new Throwable());
      } else{
        LOG.error(logMsg + " Enable DEBUG logging for this class to see the stacktrace.");
      }
      return DateTimeUtils.toKTime(target);
    }
    // Unrecognized classes are converted as if null, through DateTimeUtils.toKTime(null).
    return DateTimeUtils.toKTime(null);
  }

  /**
   * Differs from fromTypedValueStorage only for null input, which goes through
   * DateTimeUtils.toKTime(null) instead of returning a Java null.
   */
  @Override public Integer fromTypedValueStorageElement(Type<Integer> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return DateTimeUtils.toKTime(null); // treat null as null
    } else if (typedValueStorage instanceof Time) {
      return DateTimeUtils.toKTime((Time)typedValueStorage);
    } else if (typedValueStorage instanceof Date) {
      Time target = new Time(((Date)typedValueStorage).getTime());
      String receivedClassName = typedValueStorage.getClass().getName();
            String logMsg = "Incorrect type (" + receivedClassName + ") for DateTime variable (" +
                      typedValueStorage + "). Expected Type: " + Time.class.getName() +
                      ". Auto-correcting to \"" + target + "\".";

      if(LOG.isDebugEnabled()){
          LOG.debug(logMsg, new Throwable());
      } else{
        LOG.error(logMsg + " Enable DEBUG logging for this class to see the stacktrace.");
      }
      return DateTimeUtils.toKTime(target);
    }
    return DateTimeUtils.toKTime(null);
  }

  @Override public void toJson(JsonContext jsonContext, Writer writer, Integer value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
      return;
    }
    int intValue = value;
    // Returning here also keeps Integer.MIN_VALUE away from Math.abs below, where it would stay
    // negative.
    if (intValue == Integer.MIN_VALUE) {
      writer.write("null");
      return;
    }
    if (jsonContext.isNormalizeTime()) {
      intValue = DateTimeUtils.normalizeTime(intValue);
    }
    // The sign is written separately and the magnitude is split by repeated remainder and
    // division. For example, 3723004 gives ms 4, ss 3, mm 2 and hh 1, and -3723004 is written as
    // "-01:02:03.004Z".
    boolean negative = intValue < 0;
    intValue = Math.abs(intValue);
    int ms = intValue % MS_PER_SS;
    intValue /= MS_PER_SS;
    int ss = intValue % SS_PER_MM;
    intValue /= SS_PER_MM;
    int mm = intValue % MM_PER_HH;
    intValue /= MM_PER_HH;
    // Hours are not wrapped at 24, so without normalization 90000000 ms is written as
    // 25:00:00.000Z.
    int hh = intValue;

    writer.write('"');
    if (negative) {
      writer.write('-');
    }
    writer.write(String.format("%02d:%02d:%02d.%03dZ", hh, mm, ss, ms));
    writer.write('"');
  }

  /**
   * Parses the last field after dropping one trailing 'Z'. An empty field, or one that is only
   * 'Z', counts as zero, and other non-digit text throws NumberFormatException.
   */
  private static int parseJsonFinalPiece(String piece) {
    if (piece == null || piece.length() == 0) {
      return 0;
    }
    if (piece.charAt(piece.length() - 1) == 'Z') {
      String pieceWithoutZ = piece.substring(0, piece.length() - 1);
      if (pieceWithoutZ.length() == 0) {
        // can happen with "09:00:00.Z"
        return 0;
      }
      return Integer.parseInt(pieceWithoutZ);
    } else {
      return Integer.parseInt(piece);
    }
  }
  @Override public Integer fromJson(Type type, JsonReader reader) throws IOException {
    String time = reader.nextString();
    if (time == null) {
      return null;
    }
    // A leading minus is removed here and applied to the total at the end.
    boolean negative = time.startsWith("-");
    if (negative) {
      time = time.substring(1);
    }
    String[] pieces = time.split(":");
    int hh = 0;
    int mm = 0;
    int ss = 0;
    int ms = 0;
    // Missing fields stay zero, so "01" reads as 3600000; each field goes through Integer.parseInt
    // and throws on non-digits.
    if (0 < pieces.length) {
      hh = Integer.parseInt(pieces[0]);
    }
    if (1 < pieces.length) {
      mm = Integer.parseInt(pieces[1]);
    }
    if (2 < pieces.length) {
      // With a dot, the seconds come before it and the milliseconds after it, as in "03.004Z";
      // without one, the whole field, such as "03Z", is the seconds.
      int dot = pieces[2].indexOf('.');
      if (dot >= 0) {
        ss = Integer.parseInt(pieces[2].substring(0, dot));
        ms = parseJsonFinalPiece(pieces[2].substring(dot + 1));
      } else {
        ss = parseJsonFinalPiece(pieces[2]);
      }
    }
    // convert to milliseconds
    int timeValue = ms * MS_MUL + ss * SS_MUL + mm * MM_MUL + hh * HH_MUL;
    // For "-01:02:03.004Z" the sum is 4 + 3000 + 120000 + 3600000 = 3723004, returned as -3723004.
    return negative ? -timeValue : timeValue;
  }
}
