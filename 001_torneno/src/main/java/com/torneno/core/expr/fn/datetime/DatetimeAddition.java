package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.timestamp_with_tz.Timezones;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds or subtracts timezone offset to the given timestamp
 */
public abstract class DatetimeAddition extends PublicSignature {

  public enum Operation {
    ADDITION, SUBTRACTION
  }

  // We need a 'sentinel' to determine whether or not the caller provided this parameter
  private static final Value SENTINEL_VALUE = Type.STRING.valueOf(null);
  private static final long serialVersionUID = 1L;
  // Scale: NASD, Act/Act, Act/360, Act/365, and European 30/360
  public static final int NASD = 0;
  public static final int ACTUAL_ACTUAL = 1;
  public static final int ACTUAL_360 = 2;
  public static final int ACTUAL_365 = 3;
  public static final int EUROPEAN_30_360 = 4;
  public static final int DEFAULT = 0;

  // +/-hh:mm where hh and mm are both zero padded
  private static final String OFFSET_PATTERN_STRING = "([+-])([0-9]{2}):([0-9]{2})";
  // GMT+/-hh:mm, with a case-insensitive GMT prefix
  private static final Pattern GMT_OFFSET_PATTERN = Pattern.compile("^(?i)gmt" + OFFSET_PATTERN_STRING + "$");
  // +/-hh:mm
  private static final Pattern OFFSET_PATTERN = Pattern.compile("^" + OFFSET_PATTERN_STRING + "$");

  private final Operation operation;

  public DatetimeAddition(DatetimeAddition.Operation op) {
    super(Type.TIMESTAMP, Type.TIMESTAMP, Type.STRING);
    // The default for the zone argument is the sentinel instance itself. op tests it by reference,
    // so it must not be replaced with an equal value.
    setDefaultParameters(null, SENTINEL_VALUE);

    this.operation = op;
  }

  @Override
  public Value eval(final EvalPath evalPath, Value[] params, final AppianScriptContext context) throws ScriptException {
    // With a single argument, the context time zone is filled in before the normal evaluation.
    if (params.length == 1) {
      params = new Value[] { params[0], Type.STRING.valueOf(context.getTimeZoneID()) };
    } else if (params.length > 1) {
      Value tzIdOrOffset = params[1];
      //Have to be careful here. Array prototypes allow null values to exist within an array, but we do not allow null value arguments when the function is called
      if(!Type.STRING.equals(tzIdOrOffset.getType()) && tzIdOrOffset.isNull()) {
        throw new IllegalArgumentException("Second parameter (timezone or offset in minutes) cannot be null.");
      }
    }
    return super.eval(evalPath, params, context);
  }

  @Override
  protected Value op(boolean propogateNull[], Value[] values, AppianScriptContext asc) throws ScriptException {
    if (values[0].isNull() || values[1].isNull()) {
      // If the second value was explicitly set to null, return null
      if (values[1] != SENTINEL_VALUE) {
        return Type.TIMESTAMP.valueOf(null);
      }
      // Otherwise, the caller did not set the value and the timezone should be the context's timezone
      else {
        values[1] = Type.STRING.valueOf(asc.getTimeZoneID());
      }
    }
    Double ts = (Double)values[0].getValue();
    String tzIdOrOffset = (String)values[1].getValue();

    // The zone argument is tried in this order: zone ID, then "GMT+hh:mm", then "+hh:mm", then
    // plain minutes. "+05:30" gives 330 and "-90" gives -90.
    if (Timezones.isValidId(tzIdOrOffset)) {
      TimeZone timezone = Timezones.getTimeZone(tzIdOrOffset);
      ts = addOrSubtract(ts, timezone, operation);
    } else {
      Matcher gmtOffsetMatcher = GMT_OFFSET_PATTERN.matcher(tzIdOrOffset);
      if (gmtOffsetMatcher.matches()) {
        int offsetMins = offsetMatcherToMinutes(gmtOffsetMatcher);
        ts = addOrSubtract(ts, offsetMins, operation);
      } else {
        Matcher offsetMatcher = OFFSET_PATTERN.matcher(tzIdOrOffset);
        if (offsetMatcher.matches()) {
          int offsetMins = offsetMatcherToMinutes(offsetMatcher);
          ts = addOrSubtract(ts, offsetMins, operation);
        } else {
          // This is our final chance at success.
          // If they didn't provide us a valid timezone name, they might have given us a well-formed integer value denoting the number of minutes
          try {
            // parseInt accepts a leading sign, so "-300" shifts by minus five hours.
            int offsetMins = Integer.parseInt(tzIdOrOffset);
            ts = addOrSubtract(ts, offsetMins, operation);

          } catch (NumberFormatException nfe) {
            // If they gave us something we could not parse, we're done trying.
            throw new IllegalArgumentException("Unknown timezone id: " + tzIdOrOffset);
          }
        }
      }
    }
    return Type.TIMESTAMP.valueOf(ts);
  }


  private static int offsetMatcherToMinutes(Matcher offsetMatcher) {
    String sign = offsetMatcher.group(1);
    String hours = offsetMatcher.group(2);
    String minutes = offsetMatcher.group(3);
    return toMinutes(sign, hours, minutes);
  }

  private static int toMinutes(String sign, String hours, String minutes) {
    boolean isNegative = "-".equals(sign);
    int h = Integer.parseInt(hours);
    int m = Integer.parseInt(minutes);
    // The result equals h * 60 + m, so 05:30 gives 330. Two-digit hours keep the millisecond
    // product within int range (99 hours is 356,400,000).
    int offsetMinutes = ((h * 3600000) + (m * 60000)) / 60000;
    if (isNegative) {
      return -offsetMinutes;
    } else {
      return offsetMinutes;
    }
  }

  public static Double addOrSubtract(double ts, TimeZone timeZone, Operation operation) {
    return addOrSubtract(Cast.toTimestamp(ts), timeZone, operation);
  }

  public static Double add(double ts, TimeZone timeZone) {
    return addOrSubtract(ts, timeZone, Operation.ADDITION);
  }

  public static Double subtract(double ts, TimeZone timeZone) {
    return addOrSubtract(ts, timeZone, Operation.SUBTRACTION);
  }

  public static Double addOrSubtract(Date ts, TimeZone timeZone, Operation operation) {
     return Cast.toKTimestamp(addOrSubtractCalendar(ts, timeZone, operation).getTime());
  }

  public static Double add(Date ts, TimeZone timeZone) {
    return addOrSubtract(ts, timeZone, Operation.ADDITION);
  }

  public static Double subtract(Date ts, TimeZone timeZone) {
    return addOrSubtract(ts, timeZone, Operation.SUBTRACTION);
  }

  public static Double addOrSubtract(Date ts, String timezoneid, Operation operation) {
    return Cast.toKTimestamp(addOrSubtractCalendar(ts, Timezones.getTimeZone(timezoneid), operation).getTime());
  }

  public static Double add(Date ts, String timezoneid) {
    return addOrSubtract(ts, timezoneid, Operation.ADDITION);
  }

  public static Double subtract(Date ts, String timezoneid) {
    return addOrSubtract(ts, timezoneid, Operation.SUBTRACTION);
  }

  public static Calendar addOrSubtractCalendar(Date ts, String timezoneid, Operation operation) {
    return addOrSubtractCalendar(ts, Timezones.getTimeZone(timezoneid), operation);
  }

  public static Calendar addCalendar(Date ts, String timezoneid) {
    return addOrSubtractCalendar(ts, timezoneid, Operation.ADDITION);
  }

  public static Calendar subtractCalendar(Date ts, String timezoneid) {
    return addOrSubtractCalendar(ts, timezoneid, Operation.SUBTRACTION);
  }

  /**
   * A null zone returns the calendar unchanged. Addition treats ts as GMT and moves it to local
   * time. Subtraction moves local time back to GMT.
   */
  public static Calendar addOrSubtractCalendar(Date ts, TimeZone timeZone, Operation operation) {
    Calendar cal = newGregorianCalendar();
    cal.setTime(ts);
    if (timeZone != null) {
      int offset = timeZone.getRawOffset(); // Returns timezone offset in ms not accounting for DST
      // For a zone without daylight time, subtraction takes the else branch. There the DST check
      // fails, so only the raw offset is negated.
      if (operation == Operation.SUBTRACTION && timeZone.useDaylightTime()) {
        // Convert timestamp from the given timezone back to GMT
        // Need to treat DST and non-DST adjustments separately to catch the edge case case where the offset is applied but if we remove the DST offset we end up outside DST
        // Treat the 'raw offset' and 'DST offset' separately because we don't know which one to apply because we aren't starting with GMT
        // What we want to do, is remove the 'raw offset' and then determine if the result is still in DST or not
        // offset = rawOffset + DSTadjustment;
        // 'raw' offset - the offset to/from GMT
        // isDST offset - the amount of time DST occupies
        // Subtract all of the offsets to bring us back to GMT
        cal.add(Calendar.MILLISECOND, -offset - timeZone.getDSTSavings());
        // Now determine if we're still in Daylight time
        if (!timeZone.inDaylightTime(cal.getTime())) {
          // Not adjusted for daylight savings time, put back the DST offset, making our total offset only the non-DST offset
          cal.add(Calendar.MILLISECOND, timeZone.getDSTSavings());
        }
      } else {
        // Convert timestamp from GMT to the given timezone's time
        // If the timezone is in daylight savings, add daylight savings contribution to the computed offset
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(cal.getTime())) {
          // Here DST is judged on the incoming instant, taken as GMT.
          offset += timeZone.getDSTSavings();
        }
        cal.add(Calendar.MILLISECOND, getOffset(offset, operation));
      }
    }
    return cal;
  }

  public static Calendar addCalendar(Date ts, TimeZone timeZone) {
    return addOrSubtractCalendar(ts, timeZone, Operation.ADDITION);
  }

  public static Calendar subtractCalendar(Date ts, TimeZone timeZone) {
    return addOrSubtractCalendar(ts, timeZone, Operation.SUBTRACTION);
  }

  /**
   * A fixed minute offset is applied as-is, without daylight-time adjustment.
   */
  private static Double addOrSubtract(double ts, int offsetMins, Operation operation) {
    Calendar cal = newGregorianCalendar();
    cal.setTime(Cast.toTimestamp(ts));
    cal.add(Calendar.MINUTE, getOffset(offsetMins, operation));
    return Cast.toKTimestamp(cal.getTime());
  }

  /**
   * A null operation makes the switch throw NullPointerException. The default branch is reached
   * only by an enum constant not listed.
   */
  private static int getOffset(final int originalOffset, Operation operation) {
    switch (operation) {
    case ADDITION:
      return originalOffset;
    case SUBTRACTION:
      return -originalOffset;
    default:
      throw new IllegalStateException();
    }
  }


}
