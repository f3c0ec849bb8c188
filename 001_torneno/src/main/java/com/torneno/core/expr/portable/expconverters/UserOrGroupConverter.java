/*
 * Writes a user-or-group value, held as a Variant, as fn!topeople(...) around the text of the
 * value it wraps. The variant's stored value is rebuilt as a Value of its own type, and four cases
 * then choose the inner text. A null value becomes a cast null. The type's nullOf value and
 * usernames go through ConvertToAppianExpression. Anything else is concatenated as-is.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class UserOrGroupConverter extends ExpressionWriter {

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

    // Only this outer null reference can produce a bare "null"; every non-null input ends up
    // inside fn!topeople.
    if (value == null) {
      return Type.USER_OR_GROUP.equals(forcedCastType) ? "null" : "fn!topeople(null)";
    } else {
      Variant variantValue = (Variant) value;
      Type unwrappedType = variantValue.getType();
      Object variantStorageValue = variantValue.getValue();
      // Rebuilding the value with its own type lets the checks below compare against that type's
      // null and its username identity.
      Value unwrappedValue = unwrappedType.valueOf(variantStorageValue);

      Object expr;
      // A null value is tested first, so the nullOf comparison below only sees values that are not
      // null.
      if (unwrappedValue.isNull()) {
        expr = displayCastExpression(unwrappedType, "null", simplifyMask, forcedCastType);
      } else if (unwrappedValue.getValue() == unwrappedType.nullOf()) {
        // the type's default null value (type.nullOf()) is delegated to ConvertToAppianExpression.of
        expr = ConvertToAppianExpression.of(unwrappedValue, simplifyMask, context);
      } else if (Type.USERNAME.equals(unwrappedType)) {
        // usernames are converted as strings so they are written with quotes (i.e. touser("exampleuser"));
        // the nullOf case above is handled first so "null" gets no quotes
        Value<String> usrName = Type.STRING.valueOf((String) unwrappedValue.getValue());
        expr = ConvertToAppianExpression.of(usrName, simplifyMask, context);
      } else {
        // This value is joined into the string through its toString, with no quoting added.
        expr = unwrappedValue.getValue();
      }

      return "fn!topeople(" + expr + ")";
    }
  }
}
