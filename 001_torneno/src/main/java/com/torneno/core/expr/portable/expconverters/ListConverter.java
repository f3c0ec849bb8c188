/*
 * Writes a list value as a brace-enclosed, comma-separated expression, converting each element
 * with the converter for the list's item type. The public entry uses the value's own type as the
 * list type. The second overload lets a caller supply a different list type, which only changes
 * how null and empty lists are cast.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class ListConverter extends AllowListAwareExpressionWriter {

  @Override
  public String convert(Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext context, Type forcedCastType) {
    final Type listType = expressionValue.getType();
    return convert(listType, expressionValue, simplifyMask, typeToWrapperRuleMap, customConverters, allowListedQName, context, forcedCastType);
  }

  /**
   * The item type always comes from the value's own type, never from listTypeToUse.
   */
  public String convert(Type listTypeToUse, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext context, Type forcedCastTypeForList) {
    final Type type = expressionValue.getType();
    final Type itemType = type.typeOf();

    if ( expressionValue.getValue() == null ) {
      // A null list and an empty list are written differently: null becomes a cast of null, and an
      // empty list becomes a cast of {}.
      return displayCastExpression(listTypeToUse, "null", simplifyMask, forcedCastTypeForList);
    }

    final StringBuilder sb = new StringBuilder();
    final int length = expressionValue.getLength();
    if (length == 0) {
      return displayCastExpression(listTypeToUse, "{}", simplifyMask, forcedCastTypeForList);
    }
    sb.append('{');
    // For example, the integers 1, 2, 3 give {1, 2, 3}, and a single element x gives {x} with no
    // separator.
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      final Value v = itemType.valueOf(expressionValue.getElementAt(i));
      // Each element is converted with no forced cast, and forcedCastTypeForList is not applied to
      // a non-empty list.
      sb.append(ConvertToAppianExpression.ofWithTypeToWrapperRuleMapping(v, simplifyMask, typeToWrapperRuleMap, customConverters, allowListedQName, context, null));
    }

    sb.append('}');
    return sb.toString();
  }
}
