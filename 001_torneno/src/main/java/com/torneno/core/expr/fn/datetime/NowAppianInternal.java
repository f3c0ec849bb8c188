package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;
import com.torneno.core.type.Cast;

/**
 * <code>now_appian_internal</code> is an internal function that returns the actual system time. It calculates
 * the value at evaluation and disallows constant mode, so the return value is computed at runtime.
 *
 * <b>Parameters:</b> none
 *
 * <b>Requires:</b> none
 *
 */
public class NowAppianInternal extends PublicFunction implements ImpureFunction
{
  public static final String FN_NAME = "now_appian_internal";

  @Override
  public Value eval( EvalPath evalPath, Value[] value, AppianScriptContext context ) {
    check( value, 0, 0 );

    // Constant mode is refused here because the value comes straight from the system clock at
    // evaluation time.
    context.disallowConstantMode("live timestamp");

    // Unlike now, this reads System.currentTimeMillis directly and returns a plain TIMESTAMP with
    // no time zone.
    return Type.TIMESTAMP.valueOf( Double.valueOf( Cast.toKTimestamp( System.currentTimeMillis() ) ) );
  }

  @Override
  public Structure analyze( StructureBindings b, String[] keywords, Structure... param ) {
    return new StructureType(Type.TIMESTAMP);
  }
}
