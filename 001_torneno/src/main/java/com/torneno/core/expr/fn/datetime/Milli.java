/*
 * Extracts the millisecond within the second, 0 to 999, from a time held as an int count of
 * milliseconds, and throws NullPointerException for null or Integer.MIN_VALUE.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

import java.util.Set;

/**
 * <code>Milli</code> calculates the integer millisecond value [0-999] portion of a Timestamp value
 *
 */
public class Milli extends ExtractTime {
  public static final String FN_NAME = "milli";

  public Milli() {
    super(Type.INTERVAL_D_S.valueOf( Double.valueOf( 1.1574074074074074e-08 ) ) );
  }

  @Override
  public Integer op( Integer time ) {
    if ( time==null ) throw new NullPointerException("A null parameter has been passed.");
    if ( time==Integer.MIN_VALUE ) throw new NullPointerException("A null parameter has been passed.");
    // No rounding here, unlike hour and minute; % keeps the dividend's sign, so -1 gives -1,
    // shifted to 999 below.
    int milli = time%1000;
    if ( milli < 0 ) milli += 1000;
    return Integer.valueOf( milli );
  }
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
