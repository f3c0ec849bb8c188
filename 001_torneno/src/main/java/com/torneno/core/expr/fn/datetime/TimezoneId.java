/*
 * Returns the identifier of a time zone as a string, for the expression function "timezoneid". A
 * TimezoneContainer argument gives its zone's ID, and an array of containers gives a list of IDs.
 * A null argument, an argument of any other type, or no argument falls back to the session's time
 * zone.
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

public class TimezoneId extends PublicFunction
{
  public static final String FN_NAME = "timezoneid";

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
          return Type.STRING.valueOf(timeZone.getID());
        }
        // A container holding no time zone yields a null string rather than the session zone.
        return Type.STRING.valueOf((String)null);
      } else if (v instanceof TimezoneContainer[]) {
        TimezoneContainer[] containers = (TimezoneContainer[])v;
        int length = containers.length;
        // A null container, or one with no zone, leaves a null entry at the same index, so the
        // list keeps the input's length.
        String[] result = new String[length];
        for (int i = 0; i < length; i++) {
          if (containers[i] != null) {
            TimeZone timeZone = containers[i].getTimeZone();
            if (timeZone != null) {
              result[i] = timeZone.getID();
            }
          }
        }
        return Type.LIST_OF_STRING.valueOf(result);
      }
    }

    TimeZone timeZone = context.getSession().getTimeZone();
    return Type.STRING.valueOf(timeZone.getID());
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE;
  }
}
