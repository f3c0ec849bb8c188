/*
 * Implements an expression function that reports the higher-order parallel state held on the
 * current eval path as a map of integer depth, width and bloom entries. It returns a null map when
 * the path carries no such state.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class HofPStateFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "hofpstate");

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    // The state is read from the eval path, not from the context argument.
    HofParallelState hofParallelState = evalPath.peekHofPState();
    if (hofParallelState == null) {
      return Type.MAP.nullValue();
    } else {
      return Type.MAP.valueOf(
          ImmutableDictionary.of(
              "depth", Type.INTEGER.valueOf(hofParallelState.getDepth()),
              "width", Type.INTEGER.valueOf(hofParallelState.getWidth()),
              "bloom", Type.INTEGER.valueOf(hofParallelState.getBloom())
          )
      );
    }
  }
}
