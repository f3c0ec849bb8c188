/*
 * Parses text into a time of day in milliseconds, first with ParseText and Type.TIME storage. If
 * that throws, the text is read as a number whose fractional part is a fraction of a day. Null or
 * blank text gives null.
 */
package com.torneno.core.type.time;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.type.ParseText;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    String string = String.valueOf(value).trim();
    if (string.length() == 0) {
      return null;
    }
    try {
      Value v = ParseText.parse(string, true, session);
      return (T) Type.TIME.castStorage(v, session);
    } catch (Exception e) { // parsing failed -- try our own special "number" format
      Double dv = parseDouble(string);
      if (dv == null) {
        return null;
      }
      double f = fraction(dv); // time is fractional part of number
      dv = 8.64E07 * f;        // convert to milliseconds
      // Round half up using offset + floor.
      int time = Tolerance.floor(dv + 0.5); 
      // Example: "-0.25" gives fraction -0.25 and -21600000 ms, then adding 86400000 gives
      // 64800000, which is 18:00.
      time %= 86400000;
      if (time < 0) {
        time += 86400000;
      }
      return (T) Integer.valueOf(time);
    }
  }

  private static double fraction(double v) {
    // A magnitude above this bound contributes no fraction, so the time is 0 (midnight).
    return (Math.abs(v) > 8.26244333566E11) ? 0 : (v % 1);
  }

}
