/*
 * Returns the context's current date, paired with the session's time zone, as a DATE_WITH_TZ
 * value. analyze reports that type statically, without looking at the arguments.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;

public class Today
    extends Function
    implements ImpureFunction {

  private static final boolean SIMPLE_TYPE = false;

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext c) {
    // Accepts no arguments.
    check(v, 0, 0);

    // The date comes from the evaluation context, not from the system clock read here.
    int today = c.getCurrentDate();
    return Type.DATE_WITH_TZ.valueOf(new DateWithTimezone(today, c.getSession().getTimeZone()));
  }

  @Override
  public Structure analyze(StructureBindings context, String[] param, Structure... arg) {

    return new StructureType(Type.DATE_WITH_TZ);
  }

}
