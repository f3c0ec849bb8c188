/*
 * Returns, as a boolean value of 1 or 0, whether the extended type service, looked up by name on
 * each call, reports DTE enabled for data types; arguments are never checked or read.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.ExtendedTypeService;

public class IsDTEEnabledForDataTypes extends Function {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService("extended-type-service");
    boolean enabled = ets.isDTEEnabledForDataTypes();
    return Type.BOOLEAN.valueOf(enabled ? 1 : 0);
  }
}
