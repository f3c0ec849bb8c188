/*
 * Builds a TIME value from hour, minute, second and millisecond integers, each of which defaults
 * to zero when omitted. eval rejects a call with no arguments and otherwise delegates to the
 * signature machinery, which reaches op. op replaces null parts with zero, and the private time
 * helper sums them into milliseconds, wraps the total into one day, and returns null only for a
 * zero total when some part was null.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class TimeConstructor extends PublicSignature {

  public static final String FN_NAME = "time";

  public TimeConstructor() {
    super(Type.TIME, new Type[] {Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER});
    setDefaultParameters(Type.INTEGER.valueOf(Integer.valueOf(0)), Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)), Type.INTEGER.valueOf(Integer.valueOf(0)));
  }
  
  @Override
  public Value eval(EvalPath currentPath, Value[] p, AppianScriptContext asc) throws ScriptException {
    // The call is rejected even though every parameter has a default, so at least one argument
    // must be passed.
    if (p == null || p.length == 0) {
      throw new IllegalArgumentException("Cannot construct empty time");
    }
    return super.eval(currentPath, p, asc);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] p) {
    Integer hours = (Integer) p[0].getValue();
    Integer minutes = (Integer) p[1].getValue();
    Integer seconds = (Integer) p[2].getValue();
    Integer milliseconds = (Integer) p[3].getValue();
    // This flag is recorded before the nulls are replaced, because afterwards a null part can no
    // longer be told apart from zero.
    boolean atLeastOneNull = hours == null || minutes == null || seconds == null || milliseconds == null;
    if (hours == null) {
      hours = 0;
    }
    if (minutes == null) {
      minutes = 0;
    }
    if (seconds == null) {
      seconds = 0;
    }
    if (milliseconds == null) {
      milliseconds = 0;
    }
    Integer millis = TimeConstructor.time(hours, minutes, seconds, milliseconds, atLeastOneNull);
    return Type.TIME.valueOf(millis);
  }

  private static Integer time(int hours, int minutes, int seconds, int milliseconds, boolean atLeastOneNull) {
    // The sum is taken in longs and then wrapped into one day. For example, 25 hours gives
    // 90,000,000 ms, which wraps to 3,600,000 (01:00), and -1 ms becomes 86,399,999.
    long result = (long) hours * 3600000 + (long) minutes * 60000 + (long) seconds
        * 1000 + milliseconds;
    // wrap into a single day
    result %= 86400000;
    if (result < 0) {
      result += 86400000;
    }
    // A zero total with a null part yields null, as in time(null,0,0,0). However,
    // time(null,30,0,0) still gives 1,800,000 ms (00:30).
    if (result == 0 && atLeastOneNull) {
      return null;
    }
    return (int) result;
  }

  /**
   * The public entry passes false, so a zero total returns 0 (midnight) rather than null.
   */
  public static Integer time(int hours, int minutes, int seconds, int milliseconds) {
    return time(hours, minutes, seconds, milliseconds, false);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
