/*
 * Resolves the first argument, cast to a string, to the official FontAwesome name that
 * FontAwesomeIconResource gives for that friendly name. The result is a string value, or a null
 * value when the input is null.
 */
package com.torneno.core.expr.fn.fontawesome;

import com.torneno.common.fontawesome.FontAwesomeIconResource;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Resolves a FontAwesome friendly name to the associated official name.
 */
public class GetFontAwesomeOfficialNameByFriendlyName extends Function {

  public static final String FN_NAME = "getfontawesomeofficialnamebyfriendlyname";
  /**
   * FN_ID pairs the function name with the SYS domain; unlike the other lookups here, this class
   * extends Function rather than PublicFunction.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    String friendlyName =  Type.STRING.castStorage(value[0], context);

    // Null input returns the null type's null value without consulting the resource.
    if (value[0].isNull()) {
      return Type.NULL.nullValue();
    }
    return Type.STRING.valueOf(FontAwesomeIconResource.getOfficialNameFromFriendlyName(friendlyName));
  }
}
