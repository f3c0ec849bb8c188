/*
 * Expression function returning whether the extended type service reports DTE enabled for data
 * stores, as a boolean value of 1 or 0. It never checks or reads its arguments. The service is
 * looked up by name on every call.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.ExtendedTypeService;

public class IsDTEEnabledForDataStores extends Function {
  public static final Id FUNCTION_ID = new Id(Domain.SYS, "isDTEEnabledForDataStores");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService("extended-type-service");
    boolean enabled = ets.isDTEEnabledForDataStores();
    return Type.BOOLEAN.valueOf(enabled ? 1 : 0);
  }
}
