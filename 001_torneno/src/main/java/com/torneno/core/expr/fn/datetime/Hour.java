/*
 * Extracts the hour of day, 0 to 23, from a time held as an int count of milliseconds, and throws
 * NullPointerException for null or Integer.MIN_VALUE.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

import java.util.Set;

/**
 * Calculates the integer hour value [0-23] portion of an Timestamp
 */
public class Hour extends ExtractTime {
  public static final String FN_NAME = "hour";

  public Hour() {
    super(Type.INTERVAL_D_S.valueOf( Double.valueOf( UNIT_HOUR ) ) );
  }

  @Override
  public Integer op( Integer time ) {
    if ( time==null ) throw new NullPointerException("A null parameter has been passed.");
    if ( time==Integer.MIN_VALUE ) throw new NullPointerException("A null parameter has been passed.");
    // Adding 500 rounds to the nearest second first, so 3599500 ms becomes exactly 1.0 hour and
    // returns 1.
    double hours = (time+500)/3600000.0;
    int hour = (int)Math.floor(hours)%24;
    // % keeps the sign, so -3600000 floors to -1 and becomes 23.
    if ( hour < 0 ) hour += 24;
    return hour;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
