/*
 * Returns a time zone's raw UTC offset in minutes, ignoring daylight saving. A TimezoneContainer
 * argument or an array of them is read directly, with null where a zone is missing. Otherwise the
 * session zone is used: it is looked up again by ID through getTimeZone, and its raw offset is
 * used, or 0 when the session has no zone.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.data.TimezoneContainer;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.TimeZone;

public class TimezoneMinutes
    extends Function
    implements Constants {

  /**
   * Divisor that turns offsets in milliseconds into minutes. For example, -18,000,000 ms becomes
   * -300.
   */
  public static final int MS_PER_MINUTE = 60000;

  /**
   * Result when the session has no time zone.
   */
  public static final int DEFAULT_TIMEZONE_MINUTES = 0;

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext c) {
    check(v, 0, 1);
    
    if (v.length >= 1) {
      Object o = v[0].getValue();
      if (o != null) {
        if (o instanceof TimezoneContainer) {
          TimezoneContainer timezoneContainer = (TimezoneContainer) o;
          
          if (timezoneContainer != null) {
            TimeZone timeZone = timezoneContainer.getTimeZone();
          
            if (timeZone != null) {
              return Type.INTEGER.valueOf(timeZone.getRawOffset() / MS_PER_MINUTE);
            } 
          }
          
          // A container without a zone yields a null integer.
          return Type.INTEGER.valueOf(null);
        }
        if (o instanceof TimezoneContainer[]) {
          TimezoneContainer[] timezoneContainer = (TimezoneContainer[])o;

          int length = timezoneContainer.length;
          Integer[] result = new Integer[length];
          for (int i = 0; i < length; i++) {
            if (timezoneContainer[i] != null) {                
              TimeZone timeZone = timezoneContainer[i].getTimeZone();
              if (timeZone != null) {
                result[i] = timeZone.getRawOffset() / MS_PER_MINUTE;            
              }
            }            
          }
          return Type.LIST_OF_INTEGER.valueOf(result);
        }
      }

    }

    // Fallback path for no argument, a null value or an unrecognized type.
    TimeZone tz = c.getSession().getTimeZone();
    if (tz == null) {
      return Type.INTEGER.valueOf(DEFAULT_TIMEZONE_MINUTES);
    }

    com.ibm.icu.util.TimeZone icu =
        getTimeZone(tz.getID());
    final int offset = icu.getRawOffset();
    return Type.INTEGER.valueOf(offset / MS_PER_MINUTE);
  }

}
