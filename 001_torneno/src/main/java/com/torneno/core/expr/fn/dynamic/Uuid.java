/*
 * Script function that takes no arguments and returns a freshly generated random UUID as a string
 * value.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.UUID;

public class Uuid extends PublicFunction {

  public static final String FN_NAME = "uuid_appian_internal";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 0, 0);
    String uuid = UUID.randomUUID().toString();
    return Type.STRING.valueOf(uuid);
  }

  @Override
  public boolean isCacheable() {
    return false;
  }
}
