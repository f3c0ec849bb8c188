/*
 * Returns the current date, taken from the script context, as a date-with-time-zone value paired
 * with the session's time zone, for the function "today". It takes no arguments, and analyze
 * reports the same DATE_WITH_TZ type for static checking.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;

import java.util.Set;

public class Today extends PublicFunction implements ImpureFunction
{
  public static final String FN_NAME = "today";
  private static final boolean SIMPLE_TYPE = false; // use "date with timezone" type

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
  {
    check(value, 0, 0);
    int today = context.getCurrentDate();
    // The integer date from the context is wrapped with the session zone unchanged; no conversion
    // between zones happens here.
    return Type.DATE_WITH_TZ.valueOf(new DateWithTimezone(today, context.getSession().getTimeZone()));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // The result type is fixed regardless of bindings or body, which matches what eval returns.
    return new StructureType(Type.DATE_WITH_TZ);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
