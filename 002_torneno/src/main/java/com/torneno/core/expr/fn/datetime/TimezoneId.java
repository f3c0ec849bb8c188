/*
 * Returns time zone IDs as strings. A single TimezoneContainer argument gives its zone's ID, and
 * an array of containers gives a list of IDs with null entries where a container or its zone is
 * missing. No argument, a null value or any other type falls back to the session's time zone ID.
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

public class TimezoneId
    extends Function
    implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext c) {
    // Allows zero or one argument.
    check(v, 0, 1);
    if (v.length >= 1) {
      Object o = v[0].getValue();
      if (o != null) {
        if (o instanceof TimezoneContainer) {
          TimezoneContainer timezoneContainer = (TimezoneContainer) o;
          
          if (timezoneContainer != null) {
            TimeZone timeZone = timezoneContainer.getTimeZone();
          
            if (timeZone != null) {
              return Type.STRING.valueOf(timeZone.getID());
            } 
          }
          
          // A container that holds no time zone yields a null string rather than the session zone.
          return Type.STRING.valueOf(null); 
        }
        if (o instanceof TimezoneContainer[]) {
          TimezoneContainer[] timezoneContainer = (TimezoneContainer[])o;

          int length = timezoneContainer.length;
          String[] result = new String[length];
          for (int i = 0; i < length; i++) {
            if (timezoneContainer[i] != null) {                
              TimeZone timeZone = timezoneContainer[i].getTimeZone();
              if (timeZone != null) {
                result[i] = timeZone.getID();            
              }
            }            
          }
          
          return Type.LIST_OF_STRING.valueOf(result);
        }
      }
    }

    // Reached when there is no argument, when the argument is null, or when it is neither a
    // container nor an array of them.
    TimeZone timeZone = c.getSession().getTimeZone();
    return Type.STRING.valueOf(timeZone.getID());
  }

}
