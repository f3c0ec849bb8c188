/*
 * Writes a variant by unwrapping it. The stored value is rebuilt as a Value of the variant's own
 * type and handed back to ConvertToAppianExpression with the caller's mappings, converters and
 * allow list. The converter for the inner type then decides the text. A null reference or a null
 * variant is written as a plain "null".
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class VariantConverter extends AllowListAwareExpressionWriter {

  @Override
  public String convert(
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      Set<QName> allowListedQName,
      AppianScriptContext context,
      Type forcedCastType) {
    Object value = expressionValue.getValue();
    // The input Value must hold a Variant or null; any other object fails this cast.
    Variant variantValue = (Variant) value;

    if (value == null || variantValue.isNull()) {
      // forcedCastType is not written for null variants
      return "null";
    } else {
      Type unwrappedType = variantValue.getType();
      Value unwrapped = unwrappedType.valueOf(variantValue.getValue());
      // forcedCastType is not passed on, so the inner value is written as if no cast were forced.
      return ConvertToAppianExpression.ofWithTypeToWrapperRuleMapping(
          unwrapped, simplifyMask, typeToWrapperRuleMap, customConverters, allowListedQName, context);
    }
  }
}
