/*
 * Base for looping functions whose answer is a boolean: it runs the list through the inherited
 * looping code, then casts whatever comes back to the boolean type, whether that is a handler's
 * boolean or a Long default.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

abstract public class BooleanLoopingFunction extends LoopingFunction {
  @SuppressWarnings("rawtypes")
  static final Value FALSE = Value.valueOf(Long.valueOf(0));
  @SuppressWarnings("rawtypes")
  static final Value TRUE = Value.valueOf(Long.valueOf(1));
  
  @SuppressWarnings("rawtypes")
  Value asBoolean(Value<?> v, AppianScriptContext appianScriptContext) {
    return Type.BOOLEAN.cast(v, appianScriptContext);
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  Value evaluateList(
      EvalPath evalPath,
      Functions.ListItemHandler handler, 
      Value predicate, 
      Value list, 
      Value defaultValue,
      Value[] ctx, 
      AppianScriptContext appianScriptContext) throws ScriptException {
    final Value retVal = super.evaluateList(evalPath, handler, predicate, list, defaultValue, ctx, appianScriptContext);
    return asBoolean(retVal, appianScriptContext);
  }
}
