package com.torneno.core.type.enums;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.config.plugin.SystemDatatypeProvider;

/**
 * Script function that reports, as a boolean value, whether a runtime type id maps to a registered
 * enum CDT.
 */
public class IsEnumTypeAppianInternal extends Function {
  public static final String FN_NAME = "isenumtype_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1);

    // A null type id raises an exception rather than returning false.
    if (value[0] == null) {
      throw new IllegalArgumentException("Type Id parameter may not be null.");
    }

    // Add some casting here to get a java long/integer out of the input value
    Integer runtimeTypeId = Type.INTEGER.castStorage(value[0], context);

    // This will get us a generic CDT type from the runtime type ID
    Type type = Type.getType(runtimeTypeId.longValue());

    // Return results of the check as a Type.BOOLEAN value
    return Type.BOOLEAN.valueOf(SystemDatatypeProvider.hasEnumCdt(type.getQName()) ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }
}
