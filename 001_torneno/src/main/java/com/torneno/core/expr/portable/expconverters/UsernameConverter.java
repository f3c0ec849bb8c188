/*
 * Writes a username as fn!touser("name"), or as the bare quoted string when the forced cast type
 * is already the username type. Null input, or a value the type reports as null, becomes "null" or
 * fn!touser(null) under the same rule.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class UsernameConverter extends ExpressionWriter {

  @Override
  public String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext context,
      Type forcedCastType) {
    // The null reference check comes first, so type.isNull never receives null.
    if (value == null || type.isNull(value)) {
      return Type.USERNAME.equals(forcedCastType) ? "null" : "fn!touser(null)";
    } else {
      // the username is converted as a string so it is written with quotes (i.e. touser("exampleuser"))
      Value<String> usrName = Type.STRING.valueOf((String) value);
      // The caller's wrapper rule map and custom converters are passed through with a null allow
      // list, so the string is written as any string value would be under these settings.
      String expr =
          ConvertToAppianExpression.ofWithTypeToWrapperRuleMapping(
              usrName, simplifyMask, typeToWrapperRuleMap, customConverters, null, context);
      return Type.USERNAME.equals(forcedCastType) ? expr : "fn!touser(" + expr + ")";
    }
  }
}
