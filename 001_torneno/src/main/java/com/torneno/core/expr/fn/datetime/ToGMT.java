package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.type.timestamp_with_tz.Timezones;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Addition-based datetime function that computes the offset, in days, between a
 * timezone and GMT at a given point in time.
 */
public class ToGMT extends DatetimeAddition
{
  
  public static final String FN_NAME = "local";
  
  /**
   * Kept as a double so the division below is fractional. For example, -18,000,000 ms gives about
   * -0.2083 days.
   */
  private static final double MS_PER_DAY = 60*60*24*1000;
  
  public ToGMT(){
    super(Operation.ADDITION);
  }
  
  /**
   * @param ts, a timestamp to check
   * @param timezoneid, a timezone id
   * @return the offset of the timezone from GMT at the given time, in days (0 if the timezone is unknown)
   */
  public static double toGMTOffset(Date ts, String timezoneid){
    return toGMTOffset(ts, Timezones.getTimeZone(timezoneid));
  }
  
  /**
   * @param ts, a timestamp to check
   * @param timeZone, a (possibly null) TimeZone
   * @return the offset of the timezone from GMT at the given time, in days (0 if the timezone is null)
   */
  public static double toGMTOffset(Date ts, TimeZone timeZone){
    Calendar cal = newGregorianCalendar();
    cal.setTime(ts);

    double offsetInDays = 0;
    if (timeZone != null) {
      int offset = timeZone.getRawOffset();
      //DST
      if (timeZone.useDaylightTime()) {
        if (timeZone.inDaylightTime(cal.getTime())) {
          offset += timeZone.getDSTSavings();
        }
      }
      // A null time zone leaves the offset at 0 days.
      offsetInDays = offset/MS_PER_DAY;
    }
    return offsetInDays;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }


}
