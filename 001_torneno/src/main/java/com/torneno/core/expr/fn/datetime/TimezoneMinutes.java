/*
 * Reports a time zone's raw UTC offset in whole minutes, for the function "timezone". It accepts a
 * TimezoneContainer, an array of them, or null or no argument to use the session zone. Offsets are
 * divided by MS_PER_MINUTE using integer division, which truncates toward zero, and
 * TimeZone.getRawOffset leaves daylight saving out.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.data.TimezoneContainer;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;
import java.util.TimeZone;

public class TimezoneMinutes extends PublicFunction
{
  public static final String FN_NAME = "timezone";
  public static final int MS_PER_MINUTE = 60000;
  public static final int DEFAULT_TIMEZONE_MINUTES = 0;
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
  {
    check(value, 0, 1);
    if (value.length >= 1) {
      Object v = value[0].getValue();
      if (v == null) {
        // null values fall through to the session time zone
      } else if (v instanceof TimezoneContainer) {
        TimezoneContainer timezoneContainer = (TimezoneContainer)v;
        TimeZone timeZone = timezoneContainer.getTimeZone();
        if (timeZone != null) {
          // Example: a raw offset of -12,600,000 ms gives -210 minutes.
          return Type.INTEGER.valueOf(timeZone.getRawOffset()/MS_PER_MINUTE);
        }
        return Type.INTEGER.valueOf((Integer)null);
      } else if (v instanceof TimezoneContainer[]) {
        TimezoneContainer[] containers = (TimezoneContainer[])v;
        int length = containers.length;
        // An entry stays null where the container or its zone is null, and the list length matches
        // the input.
        Integer[] result = new Integer[length];
        for (int i = 0; i < length; i++) {
          if (containers[i] != null) {
            TimeZone timeZone = containers[i].getTimeZone();
            if (timeZone != null) {
              result[i] = timeZone.getRawOffset()/MS_PER_MINUTE;
            }
          }
        }
        return Type.LIST_OF_INTEGER.valueOf(result);
      }
    }

    TimeZone tz = context.getSession().getTimeZone();
    // When the session has no time zone, the result is DEFAULT_TIMEZONE_MINUTES, which is 0.
    if (tz == null) {
      return Type.INTEGER.valueOf(DEFAULT_TIMEZONE_MINUTES);
    }

    // the localization gives the raw offset in milliseconds; convert it to minutes
    int rawOffset = context.getExpressionEnvironment().getLocalization().getTimeZoneRawOffset(tz);
    return Type.INTEGER.valueOf(rawOffset/MS_PER_MINUTE);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE;
  }
}
