package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.data.TimestampWithTimezone;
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

/**
 * <code>now</code> is an impure function, i.e. a function where the output does not rely solely on the
 * input. It returns the current timestamp of the scripting context in the session's time zone.
 *
 * <b>Parameters:</b> none
 *
 * <b>Requires:</b> none
 *
 */
public class Now extends PublicFunction implements ImpureFunction {
  public static final String FN_NAME = "now";
  private static final boolean SIMPLE_TYPE = false;

  /**
   * This takes no arguments, and check rejects any other count.
   */
  @Override
  public Value eval( EvalPath evalPath, Value[] value, AppianScriptContext context ) {
    check( value, 0, 0 );
    // The timestamp comes from the evaluation context, not the system clock, and is paired with
    // the session's time zone.
    Double now = context.getCurrentTimestamp();
    return Type.TIMESTAMP_WITH_TZ.valueOf( new TimestampWithTimezone(now, context.getSession().getTimeZone() ));
  }

  @Override
  public Structure analyze( StructureBindings b, String[] keywords, Structure... param ) {
    return new StructureType(Type.TIMESTAMP_WITH_TZ);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
