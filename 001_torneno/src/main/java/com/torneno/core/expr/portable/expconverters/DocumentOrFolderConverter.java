/*
 * Writes a document-or-folder value, which arrives as a Variant, in two steps. First it converts
 * the wrapped value with the converter for that value's own type. Then it casts the result to the
 * document-or-folder type. The wrapper-rule map, custom converters and context are passed through,
 * so the inner conversion follows the same rules as the outer one.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class DocumentOrFolderConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type forcedCastType) {

    // Only a null reference is treated as null here; the type's own null check is not consulted.
    if (value == null) {
      return displayCastExpression(Type.DOCUMENT_OR_FOLDER, "null", simplifyMask, forcedCastType);
    }

    // The value is a Variant; convert the wrapped value with its own type
    final Variant variantValue = (Variant) value;
    final Type unwrappedType = variantValue.getType();
    final Value unwrappedValue = unwrappedType.valueOf(variantValue.getValue());
    // The inner call gets no allow list and no forced cast; the outer displayCastExpression
    // applies forcedCastType instead.
    return displayCastExpression(Type.DOCUMENT_OR_FOLDER, ConvertToAppianExpression
        .ofWithTypeToWrapperRuleMapping(unwrappedValue, simplifyMask, typeToWrapperRuleMap, customConverters, null, context), simplifyMask,
        forcedCastType);
  }
}
