/*
 * Base for functions that take one component out of a time value, with unit constants shaped like
 * those in ExtractDate. With no arguments, eval returns a fixed unit value and analyze describes
 * the same value. Otherwise calls run as a uniform function from TIME or LIST_OF_TIME to INTEGER
 * or LIST_OF_INTEGER.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

/**
 * Extracts a component of a time.
 */
public abstract class ExtractTime extends PublicUniformFunction<Integer,Integer> {
  public static final double UNIT_SECOND = 1.1574074074074073e-05d;
  public static final double UNIT_MILLISECOND = 1.1574074074074074e-08d;
  public static final double UNIT_MINUTE = 0.0006944444444444444d + Math.ulp(0.0006944444444444444d);
  /**
   * Derived from UNIT_MINUTE, so the one-ulp increase on the minute literal carries into the hour,
   * scaled by 60.
   */
  public static final double UNIT_HOUR = UNIT_MINUTE * 60d;
  public static final double UNIT_DAY = 1d;
  public static final double UNIT_WEEK = 7d;
  public static final int UNIT_MONTH = 1;
  public static final int UNIT_YEAR = 12;
  protected static final int HALF_SECOND_ROUNDING = 500; //.5 seconds, in milliseconds

  protected Value unitValue;

  public ExtractTime(Value unitValue) {
    super(true, Type.TIME, Type.LIST_OF_TIME, Type.INTEGER, Type.LIST_OF_INTEGER);
    this.unitValue = unitValue;
  }
    
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // A null or empty argument array returns the unit value instead of evaluating any time.
    if (value != null && value.length != 0) {
      return super.eval(evalPath, value, context);
    }

    return unitValue;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Keeps analysis in line with eval, so a call with no arguments is described as the constant
    // unit value.
    if(body.length == 0) {
      return new StructureValue(unitValue);
    }
    return super.analyze(bindings, keywords, body);
  }
}
