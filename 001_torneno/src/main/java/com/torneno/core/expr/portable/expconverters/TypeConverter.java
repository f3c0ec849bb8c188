/*
 * Writes a type value as expression text. When getTypeNameAndNamespace finds a name, that name is
 * the text; otherwise it is a quoted 'type!{id}' literal built from the type id. The static
 * convert looks the name up with no wrapper rule map. The instance convert passes the caller's map
 * unless simplify bit 0x400 is set, in which case it delegates to the static form.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class TypeConverter extends ExpressionWriter {

  public static String convert(Type typeValue) {
    if (typeValue == null || typeValue.getTypeId() == null) {
      return "null";
    }

    Long typeId = typeValue.getTypeId();
    // The id is written in int form, so for example id 7 becomes 'type!{7}'.
    int typeIdInt = typeId.intValue();
    String name = getTypeNameAndNamespace(typeValue, null);
    // An empty name means no name was found, which falls through to the id literal.
    if (!("").equals(name)) {
      return name;
    }
    return "'type!{" + typeIdInt + "}'";
  }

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
    Type typeValue = (Type) value;

    if (value == null || typeValue.getTypeId() == null) {
      // A null goes through displayCastExpression so that the forced cast type decides whether a
      // typed null or a bare one is written.
      return displayCastExpression(Type.TYPE, "null", simplifyMask, forcedCastType);
    }

    // with this simplify flag set, the type is written without the wrapper rule mapping
    if ((simplifyMask & 0x400) == 0x400) {
      return convert(typeValue);
    }

    String name = getTypeNameAndNamespace(typeValue, typeToWrapperRuleMap);
    if (!("").equals(name)) {
      return name;
    }

    Long typeId = typeValue.getTypeId();
    return "'type!{" + typeId.intValue() + "}'";
  }
}
