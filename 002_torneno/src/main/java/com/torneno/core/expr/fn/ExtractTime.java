/*
 * Time counterpart of ExtractDate: functions that take a time, scalar or list, and yield integers.
 * Called with no arguments, they return the constructor's unit value in both eval and analyze. No
 * op is defined at this level, so subclasses supply the per-item work.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

/**
 * Base of the meta classes executing some of the time-extraction functions.
 */
public abstract class ExtractTime extends UniformFunction<Integer, Integer> implements Constants {

  /**
   * Here the units are fractions of a day: UNIT_MINUTE is 1.0/1440 plus one ulp, so UNIT_HOUR is
   * 60 times that slightly raised value, and UNIT_DAY and UNIT_WEEK are 1 and 7.
   */
  public static final double UNIT_SECOND = 1.1574074074074073e-05;
  public static final double UNIT_MILLISECOND = 1.1574074074074074e-08;
  public static final double UNIT_MINUTE = (1.0 / (24 * 60)) + Math.ulp(1 / (24.0 * 60));
  public static final double UNIT_HOUR = 60 * UNIT_MINUTE;

  public static final double UNIT_DAY = 1;
  public static final double UNIT_WEEK = 7;

  public static final int UNIT_MONTH = 1;

  public static final int UNIT_YEAR = 12;

  protected static final int HALF_SECOND_ROUNDING = 500;

  protected Value unitValue;

  public ExtractTime(Value unitValue) {
    // The four types pair a time input, scalar and list, with an integer result, scalar and list.
    super(true, Type.TIME, Type.LIST_OF_TIME, Type.INTEGER, Type.LIST_OF_INTEGER);
    this.unitValue = unitValue;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // A null or empty argument array returns the unit constant without calling super.eval.
    if (value != null && value.length != 0) {
      return super.eval(evalPath, value, context);
    } else {
      return unitValue;
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Keeps analysis in line with eval for calls with no arguments.
    if (body.length == 0) {
      return new StructureValue(unitValue);
    }
    return super.analyze(bindings, keywords, body);
  }

}
