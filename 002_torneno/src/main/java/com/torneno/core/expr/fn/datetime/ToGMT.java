/*
 * ToGMT is a DatetimeAddition set to addition. Its static toGMTOffset gives a zone's full UTC
 * offset at a given instant as a fraction of a day, and the string form first resolves the ID
 * through Timezones.getTimeZone.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.type.timestamp_with_tz.Timezones;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ToGMT
    extends DatetimeAddition {

  public ToGMT() {
    super(Operation.ADDITION);
  }

  private static final double MS_PER_DAY = 24.0 * 60.0 * 60.0 * 1000.0;

  public static double toGMTOffset(Date ts, String timezoneid) {
      
    return toGMTOffset(ts, Timezones.getTimeZone(timezoneid));
  }

  public static double toGMTOffset(Date ts, TimeZone timeZone) {
    Calendar cal = newGregorianCalendar();
    cal.setTime(ts);
    // The offset includes daylight savings only when the zone observes them and the instant falls
    // inside that period. For example, 3,600,000 plus 3,600,000 ms divided by 86,400,000 gives
    // about 0.0833; a null zone gives 0.0.
    if (timeZone != null) {
      int offset = timeZone.getRawOffset();
      if (timeZone.useDaylightTime()) {
        if (timeZone.inDaylightTime(cal.getTime())) {
          offset += timeZone.getDSTSavings();
        }
      }
      return offset / MS_PER_DAY;
    } else {
      return 0.0;
    }
  }

}
