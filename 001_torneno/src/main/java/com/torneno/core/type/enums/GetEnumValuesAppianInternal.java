package com.torneno.core.type.enums;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Internal-only function that returns the enum values of the type with the given id.
 *
 * See {@link IsEnumTypeAppianInternal} as well
 */
public class GetEnumValuesAppianInternal extends PublicFunction {
  public static final String FN_NAME = "getenumvalues_appian_internal";
  @Override public Value eval(final EvalPath evalPath, final Value[] arg, final AppianScriptContext asc) throws ScriptException {
    check(arg, 1);
    // A null argument is rejected here before any cast is attempted.
    if (arg[0] == null) {
      throw new IllegalArgumentException("Type Id parameter may not be null.");
    }

    // The id is cast to Integer, then widened to Long for the type lookup.
    Integer typeId = Type.INTEGER.castStorage(arg[0], asc);
    Type<?> type = Type.getType(Long.valueOf(typeId.longValue()));

    // Enum values are looked up by the type's qualified name, not its id.
    String[] enumStringValues = asc.getExpressionEnvironment()
      .getEnumProvider()
      .getEnumValues(type.getQName());

    // Wrap it up as a Value
    return Type.LIST_OF_STRING.valueOf(enumStringValues);
  }
}
