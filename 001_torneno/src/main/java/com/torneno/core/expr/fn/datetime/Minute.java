/*
 * Extracts the minute within the hour, 0 to 59, from a time held as an int count of milliseconds,
 * and throws NullPointerException for null or Integer.MIN_VALUE.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

import java.util.Set;

/**
 * Calculates the integer minute value [0-59] portion of a Timestamp value
 */
public class Minute extends ExtractTime {
  public static final String FN_NAME = "minute";

  public Minute() {
    super(Type.INTERVAL_D_S.valueOf( Double.valueOf( UNIT_MINUTE ) ) );
  }

  @Override
  public Integer op( Integer time ) {
    if ( time==null ) throw new NullPointerException("A null parameter has been passed.");
    if ( time==Integer.MIN_VALUE ) throw new NullPointerException("A null parameter has been passed.");
    // Adding 500 rounds to the nearest second before dividing by 60000 ms per minute, so 59500 ms
    // reads as minute 1.
    double minutes = (time+500)/60000.0;
    int minute = (int)Math.floor(minutes)%60;
    // A time of -60000 floors to -1, which % 60 leaves negative, so adding 60 gives 59.
    if ( minute < 0 ) minute += 60;
    return minute;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
