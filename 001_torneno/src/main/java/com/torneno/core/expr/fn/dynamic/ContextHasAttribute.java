/*
 * Returns a boolean that says whether the script context has an attribute under the id built from
 * the string form of the single argument.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ContextHasAttribute extends Function  {

  public static final String FN_NAME = "contexthasattribute";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly one argument is allowed.
    ParameterCountException.check(value, 1, 1);
    // The argument's plain toString is used as the binding name, so a value of any type is
    // accepted.
    String searchBinding = value[0].toString();
    return Type.getBooleanValue(context.hasAttribute(new Id(searchBinding)));
  }
}
