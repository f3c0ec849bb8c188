/*
 * Passes time values through unchanged while typing them as TIME, and returns the unitValue
 * interval when called with no arguments. eval and analyze both handle the empty case, so
 * evaluation and static analysis agree on the zero-argument result. The UNIT_ constants give time
 * units as fractions of a day, while month and year are counted in months (1 and 12).
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

import java.util.Set;

public class TimeValue extends PublicUniformFunction<Integer,Integer> {

  public static final String FN_NAME = "timevalue";
  // units as fractions of a day
  public static final double UNIT_SECOND = 1.1574074074074073e-05;
  public static final double UNIT_MILLISECOND = 1.1574074074074074e-08;
  public static final double UNIT_MINUTE = 0.0006944444444444444;
  public static final double UNIT_HOUR = 0.041666666666666664;
  public static final double UNIT_DAY = 1.0;
  public static final double UNIT_WEEK = 7.0;
  public static final int UNIT_MONTH = 1;
  public static final int UNIT_YEAR = 12;
  protected static final int HALF_SECOND_ROUNDING = 500;

  /**
   * This field is protected and non-final, so a subclass can replace the interval returned for an
   * empty call. The default is one millisecond.
   */
  protected Value unitValue = Type.INTERVAL_D_S.valueOf(UNIT_MILLISECOND);
  
  public TimeValue() {
    super(true, Type.TIME, Type.LIST_OF_TIME, Type.TIME, Type.LIST_OF_TIME);
  }

  @Override
  public Value eval(EvalPath currentPath, Value[] p, AppianScriptContext asc) throws ScriptException {
    if (p == null || p.length == 0) {
      // A call with no arguments skips the uniform per-element evaluation and returns the unit
      // interval itself.
      return unitValue;
    }
    return super.eval(currentPath, p, asc);
  }

  @Override
  public Integer op(Integer value) {
    // Identity: the function's effect comes from the TIME input and output types passed to the
    // super constructor.
    return value;
  }

  @Override
  public Structure analyze(StructureBindings sb, String[] keywords, Structure... operands) throws ScriptException {
    if (operands.length == 0) {
      // This mirrors eval's empty case, so analysis reports the same unit interval value.
      return new StructureValue(unitValue);
    }
    return super.analyze(sb, keywords, operands);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
