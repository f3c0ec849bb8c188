/*
 * Script function that takes one argument, which must be a type value, and returns the names of
 * that type's instance properties as a list of strings. It delegates to Keys.getKeys(Type), which
 * gives an empty list when the type reports no properties.
 */
package com.torneno.core.expr.fn.keys;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class InstanceProperties extends PublicFunction {

  public static final String FN_NAME = "iprops_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, final Value[] v, final AppianScriptContext c) throws ScriptException {
    check(v, 1, 1);

    final Value typeReference = v[0];
    // Any argument whose own type is not the type type raises EE_UNEXPECTED_PARAMETER_TYPES,
    // reporting that type's name.
    if (!Type.TYPE.equals(typeReference.getType())) {
      throw new AppianRuntimeException(ErrorCode.EE_UNEXPECTED_PARAMETER_TYPES,
          new Object[] {typeReference.getType().getTypeName()});
    }

    return Type.LIST_OF_STRING.valueOf(Keys.getKeys((Type<?>) typeReference.getValue()));
  }
}
