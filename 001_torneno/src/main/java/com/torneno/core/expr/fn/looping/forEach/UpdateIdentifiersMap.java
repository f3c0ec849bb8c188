/*
 * Takes three arguments, a loop's identifiers dictionary, the name of one identifier and its new
 * value, and returns a MAP value holding the dictionary with that entry set. The first argument
 * must wrap an ImmutableDictionary, such as the one LoopingIdentifiers builds, and the name is
 * cast to text in the caller's session before the entry is set.
 */
package com.torneno.core.expr.fn.looping.forEach;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the identifiers dictionary of a loop (see {@link LoopingIdentifiers}) with one identifier
 * set to a new value, leaving the given dictionary unchanged.
 */
public class UpdateIdentifiersMap extends PublicFunction {

  public static final String FN_NAME = "updateIdentifiersMap_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 3, 3);
    // A null value, or a wrapped object of any other kind such as a list, is rejected here so the
    // cast below never meets it.
    if (Value.isNull(value[0]) || !(value[0].getValue() instanceof ImmutableDictionary)) {
      throw new FunctionException("The identifiers must be a dictionary");
    }
    ImmutableDictionary identifiers = (ImmutableDictionary) value[0].getValue();
    String key = Type.STRING.castStorage(value[1], context.getSession());
    return Type.MAP.valueOf(identifiers.set(key, value[2]));
  }
}
