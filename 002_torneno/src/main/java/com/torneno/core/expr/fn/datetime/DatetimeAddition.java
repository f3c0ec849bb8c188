/*
 * Shifts a timestamp by a time zone's offset, adding or subtracting according to the Operation
 * fixed when the instance is built. The second argument may be a zone id, a "GMT±hh:mm" string, a
 * "±hh:mm" string or a whole number of minutes; when it is omitted, the context's time zone id is
 * used. eval fills in a missing second argument, op handles nulls and works out which offset form
 * was given, and the addOrSubtract helpers apply the shift on a calendar and convert the result
 * back through Cast. A zone shift uses the raw offset plus DST savings at that instant, while a
 * minute offset is applied as given.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.timestamp_with_tz.Timezones;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DatetimeAddition extends Signature {
  
  /**
   * Sets the sign that getOffset gives every offset: ADDITION keeps it as is and SUBTRACTION
   * negates it.
   */
  public enum Operation {

    ADDITION, SUBTRACTION
  }
  
  /**
   * Unique sentinel that uniquely identifies if the parameter was provided
   */
  private final static Value SENTINEL_VALUE = Type.STRING.valueOf(null);
  
  //these correspond to the ranges over which days are computed
  private static final long serialVersionUID = 1L;
  public static final int NASD = 0;
  public static final int ACTUAL_ACTUAL = 1;
  public static final int ACTUAL_360 = 2;
  public static final int ACTUAL_365 = 3;
  public static final int EUROPEAN_30_360 = 4;
  public static final int DEFAULT = NASD;

  private static final String OFFSET_PATTERN_STRING = "([+-])([0-9]{2}):([0-9]{2})";
  
  // matches strings like GMT-06:00, gmt+07:00, GmT-03:00
  private static final Pattern GMT_OFFSET_PATTERN =  Pattern.compile("^(?i)gmt" + OFFSET_PATTERN_STRING + "$");
  
  // matches strings like -06:00, +07:30
  private static final Pattern OFFSET_PATTERN =  Pattern.compile("^" + OFFSET_PATTERN_STRING + "$");
  
  /**
   * Set once by the constructor, so each subclass decides whether op adds the offset or subtracts
   * it.
   */
  private final Operation operation;
  
  /**
   * The second parameter defaults to SENTINEL_VALUE, so op can tell an omitted time zone from a
   * caller's null string by comparing references.
   */
  public DatetimeAddition(Operation op) {
    super(Type.TIMESTAMP, new Type[] { Type.TIMESTAMP, Type.STRING });
    setDefaultParameters(null, SENTINEL_VALUE);
    operation = op;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) throws ScriptException {

    // When only a timestamp is passed, the context's time zone id is added as the second argument
    // before the shared evaluation runs.
    if (params.length == 1) { //if only a timestamp is provided, default to the timezone in the context
      params = new Value[] {params[0], Type.STRING.valueOf(context.getTimeZoneID())};
    } else if (params.length > 1) {
      Value tzIdOrOffset = params[1];
      // A null second argument is rejected here only when its type is not string; a null string
      // passes on to op, which returns a null timestamp for it.
      if(!Type.STRING.equals(tzIdOrOffset.getType()) && tzIdOrOffset.isNull()) {
        throw new IllegalArgumentException("Second parameter "
            + "(timezone or offset in minutes) cannot be null.");
      }
    }
    
    return super.eval(evalPath, params, context);
  }
  
  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
    // Nulls normally give a null timestamp, but the default sentinel, which is itself a null
    // string, is replaced with the context's time zone id instead.
    if (params[0].isNull() || params[1].isNull()) {
      if (params[1] != SENTINEL_VALUE) {
        return Type.TIMESTAMP.valueOf(null);
      } else { // if timezone is not specified, get the timezone of the context
        params[1] = Type.STRING.valueOf(context.getTimeZoneID());
      }
    }

    Double ts = (Double) params[0].getValue();
    String tzIdOrOffset = (String) params[1].getValue();

    // The order of checks matters: a valid zone id is tried first, then GMT±hh:mm, then ±hh:mm,
    // then a plain integer count of minutes such as "-360". Anything else raises
    // IllegalArgumentException naming the input.
    if (Timezones.isValidId(tzIdOrOffset)) {
      TimeZone timezone = Timezones.getTimeZone(tzIdOrOffset);

      ts = addOrSubtract(ts.doubleValue(), timezone, operation);
    } else {

      // check GMT offset pattern
      Matcher gmtOffsetMatcher = GMT_OFFSET_PATTERN.matcher(tzIdOrOffset);
      if (gmtOffsetMatcher.matches()) {
        int offsetMins = offsetMatcherToMinutes(gmtOffsetMatcher);

        ts = addOrSubtract(ts.doubleValue(), offsetMins, operation);
      } else {

        //check normal offset pattern
        Matcher offsetMatcher = OFFSET_PATTERN.matcher(tzIdOrOffset);
        if (offsetMatcher.matches()) {
          int offsetMins = offsetMatcherToMinutes(offsetMatcher);

          ts = addOrSubtract(ts.doubleValue(), offsetMins, operation);
        } else {

          // is this an integer offset (in minutes)?
          try {
            // Integer.parseInt accepts a leading sign, so "90" shifts by 90 minutes forward for
            // ADDITION and backward for SUBTRACTION.
            int offsetMins = Integer.parseInt(tzIdOrOffset);
            ts = addOrSubtract(ts.doubleValue(), offsetMins, operation);
          } catch (NumberFormatException e) {
            // unknown time zone id
            throw new IllegalArgumentException("Unknown timezone id: " + tzIdOrOffset);
          }
        }
      }
    }

    return Type.TIMESTAMP.valueOf(ts);
  }

  /**
   * Depends on the three capture groups of OFFSET_PATTERN_STRING, in order: the sign, two-digit
   * hours and two-digit minutes.
   */
  private static int offsetMatcherToMinutes(Matcher offsetMatcher) {
    String sign = offsetMatcher.group(1);
    String hours= offsetMatcher.group(2);
    String minutes = offsetMatcher.group(3);
    
    return toMinutes(sign, hours, minutes);
  }

  private static int toMinutes(String sign, String hours, String minutes) {
    boolean isNegative = sign.equals("-");
    
    int h = Integer.parseInt(hours);
    int m = Integer.parseInt(minutes);
    
    // Converting to milliseconds and back gives h*60+m; for "-05:30" that is 330, which is
    // returned as -330.
    int offsetMinutes = (h*3600000 + m*60000)/(1000*60);
    
    if(isNegative) {
      return -offsetMinutes;
    } else return offsetMinutes;
  }

  /**
   * Turns the numeric timestamp into a java.util.Date with Cast.toJavaTimestamp, then uses the
   * zone-based calendar shift.
   */
  public static Double addOrSubtract(double ts, TimeZone timeZone, Operation operation) {
    return addOrSubtract(Cast.toJavaTimestamp(Double.valueOf(ts)), timeZone, operation);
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

  /**
   * Looks the id up with Timezones.getTimeZone; if that returns null, addOrSubtractCalendar leaves
   * the instant unchanged.
   */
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
     * The offset, in milliseconds, is the zone's raw offset plus its DST savings when the input
     * instant falls in daylight time. For example, a raw offset of -6 hours outside DST adds
     * -21600000 ms for ADDITION and +21600000 ms for SUBTRACTION.
     */
    public static Calendar addOrSubtractCalendar(Date ts, TimeZone timeZone, Operation operation) {
        Calendar cal = newGregorianCalendar();
        cal.setTime(ts);

        if (timeZone != null) {
            int offset = timeZone.getRawOffset(); // in milliseconds
            if (timeZone.useDaylightTime() && timeZone.inDaylightTime(cal.getTime())) {
                offset = offset + timeZone.getDSTSavings();
            }

            cal.add(Calendar.MILLISECOND, getOffset(offset, operation));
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
   * A minute offset is applied exactly as given, with no daylight-saving adjustment, and the
   * result goes back through Cast.toKTimestamp.
   */
  private static Double addOrSubtract(double ts, int offsetMins, Operation operation) {
    Calendar cal = newGregorianCalendar();
    cal.setTime(Cast.toJavaTimestamp(Double.valueOf(ts)));

    cal.add(Calendar.MINUTE, getOffset(offsetMins, operation));

    return Cast.toKTimestamp(cal.getTime());
  }

  /**
   * The default branch cannot be reached with the two current constants; a new Operation constant
   * would throw here until it is handled.
   */
  private static int getOffset(int originalOffset, Operation operation) {
    switch(operation) {
    case ADDITION:
      return originalOffset;
    case SUBTRACTION:
      return -originalOffset;
    default:
      throw new IllegalStateException();
    }
  }

}
