package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/*
 * Function used to build a day-to-second interval from Hour, Minute and Second values
 *
 * <b>Parameters: hour value, minute value, second value</b>
 * <b>Returns:</b> Interval (day to second) value
 *
 * <b>Usage:</b>
 *   date + intervalds(1,1,1)
 *   intervalds(24, 0, 0), which is 24 hours with 0 minutes and 0 seconds, returns 1 day.
 *
 */
public class IntervalDS extends PublicSignature {
  public static final String FN_NAME = "intervalds";
  public static final double TIME_CONVERSION = 86400000.;

  public IntervalDS() {
    super(Type.INTERVAL_D_S, new Type[]{Type.INTEGER,Type.INTEGER, Type.INTEGER});
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    return super.eval(evalPath, value, context);
  }

  @Override
  protected Value op( boolean[] scalar, Value[] params) {
    Integer hour = (Integer)params[0].getValue();
    Integer minute = (Integer)params[1].getValue();
    Integer second = (Integer)params[2].getValue();

    // Any null part gives a zero-length interval, not a null one.
    if (hour == null || minute == null || second == null )
    {
      return Type.INTERVAL_D_S.valueOf(Double.valueOf( 0 ));
    }

    // The total is in milliseconds and held in a long. For example, intervalds(1,1,1) gives
    // 3661000.
    long time = hour*60L*60*1000 + minute * 60L * 1000 + second * 1000L;
    // Dividing by milliseconds per day gives the interval in days. For intervalds(24,0,0),
    // 86400000 / 86400000 = 1.0.
    return Type.INTERVAL_D_S.valueOf(Double.valueOf( time/TIME_CONVERSION ));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
