/*
 * Turns a big-number value into expression text by asking the number itself for its expression
 * form.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class BigRationalConverter extends ExpressionWriter {
  @Override
  public String convert(Type t, Object o, Value v, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType) {
    // A null keeps its type through displayCastExpression, which also gets the forced cast type.
    if (o == null) {
      return displayCastExpression(t, "null", simplifyMask, forcedCastType);
    }
    // Any non-null object must be a BigNumber, or the cast throws.
    BigNumber bvalue = (BigNumber)o;
    return bvalue.toExpression();
  }
}
