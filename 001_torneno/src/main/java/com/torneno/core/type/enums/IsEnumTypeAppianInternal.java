/*
 * Script function that takes one type id argument, casts it to an integer and looks up the
 * matching Type. It then asks the expression environment's enum provider whether that type's
 * qualified name is an enum, and returns the answer as a boolean Value.
 */
package com.torneno.core.type.enums;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Internal-only function that tells whether the type with the given id is an enum type.
 *
 * See {@link GetEnumValuesAppianInternal} as well
 */

public class IsEnumTypeAppianInternal extends PublicFunction {
  public static final String FN_NAME = "isenumtype_appian_internal";
  @Override public Value eval(final EvalPath evalPath, final Value[] arg, final AppianScriptContext asc) throws ScriptException {
    // check receives the expected argument count of one before arg[0] is read.
    check(arg, 1);
    if (arg[0] == null) {
      throw new IllegalArgumentException("Type Id parameter may not be null.");
    }

    Integer typeId = Type.INTEGER.castStorage(arg[0], asc);
    // Type.getType takes a Long, so the integer id is widened first.
    Type<?> type = Type.getType(Long.valueOf(typeId.longValue()));

    boolean isEnum = asc.getExpressionEnvironment().getEnumProvider().isEnumCdt(type.getQName());
    // The Java boolean is mapped to Constants.BOOLEAN_TRUE or BOOLEAN_FALSE, the values the
    // BOOLEAN type is given.
    return Type.BOOLEAN.valueOf(isEnum ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }
}
