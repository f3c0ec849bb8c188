/*
 * Writes a value as an fn!cast expression to a type in the fixed 2009 types namespace, using the
 * type name given at construction. The raw object is joined into the text by its string form, so
 * the name must match what that cast expects.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class AppianObjectDataTypeConverter extends  ExpressionWriter {
  private final String typeName;


  public AppianObjectDataTypeConverter(String typeName) {
    this.typeName = typeName;
  }

  @Override
  public String convert(Type t, Object o, Value v, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType) {
    // A missing object and one the type reports as null both become a typed cast of null rather
    // than a bare null.
    if (o == null || t.isNull(o) ) {
      return "fn!cast('type!{http://www.appian.com/ae/types/2009}" + typeName + "', null)";
    }
    return "fn!cast('type!{http://www.appian.com/ae/types/2009}" + typeName + "', " + o + ")";
  }
}
