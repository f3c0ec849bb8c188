/*
 * Extracts the seconds-of-minute part from a time held as milliseconds. ExtractTime receives a
 * one-second interval value as its unit, and op rounds to the nearest whole second and reduces the
 * result into 0 to 59.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

import java.util.Set;

public class Second extends ExtractTime {
  
  public static final String FN_NAME = "second";

  public Second() {
    // one second as a fraction of a day
    super(Type.INTERVAL_D_S.valueOf(Double.valueOf(1.1574074074074073e-05)));
  }

  @Override
  public Integer op(Integer value) {
    if (value == null) {
      return null;
    }
    int millis = value.intValue();
    // Integer.MIN_VALUE stands for a null time
    if (millis == Integer.MIN_VALUE) {
      throw new NullPointerException("A null parameter has been passed.");
    }
    // Rounding happens before the modulo. So 59,600 ms rounds to 60 s and yields 0, not 59.
    double seconds = millis / 1000.0;
    int wholeSeconds = (int) Math.round(seconds);
    int ret = wholeSeconds % 60;
    // Brings negative inputs into range. For example, -1,000 ms gives -1 % 60 = -1, which is
    // shifted to 59.
    if (ret < 0) {
      ret += 60;
    }
    return ret;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
