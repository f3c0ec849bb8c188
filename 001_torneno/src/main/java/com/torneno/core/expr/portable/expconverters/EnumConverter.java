/*
 * Writes an enumeration value by putting its text in double quotes. If a wrapper rule is mapped to
 * its type, the quoted text is passed to that rule. Otherwise it is cast with fn!cast to the
 * type's name and namespace.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class EnumConverter extends AllowListAwareExpressionWriter {

  @Override
  public String convert(Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext context, Type forcedCastType) {
    Type type = expressionValue.getType();
    Object value = expressionValue.getValue();
    // The lookup uses the value's own type, and forcedCastType and simplifyMask are not used; for
    // example, mapped rule r and value RED give r("RED").
    String wrapperRule = typeToWrapperRuleMap.get(type);
    if (wrapperRule == null) {
      return "fn!cast(" + getTypeNameAndNamespace(type, typeToWrapperRuleMap) + ", " + '"' + value + '"' + ")";
    } else {
      return wrapperRule + '(' + '"' + value + '"' + ")";
    }
  }
}
