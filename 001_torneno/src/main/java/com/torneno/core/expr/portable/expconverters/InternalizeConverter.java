/*
 * Writes any value as an fn!internalize call. Its argument is the value serialized by
 * Externalize.externalize and placed between double quotes. The encrypted-text converter hands
 * values here when its 0x400 bit is clear.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class InternalizeConverter extends AllowListAwareExpressionWriter {

  @Override
  public String convert(Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, Set<QName> allowListedQName, AppianScriptContext context, Type forcedCastType) {
    Object value = expressionValue.getValue();
    // A ContextReference is dereferenced first, so the referenced value rather than the reference
    // is serialized; other values are serialized as given.
    final String hexdata = Externalize.externalize(value instanceof ContextReference ? expressionValue.dereference() : expressionValue);
    return "fn!internalize(" + '"' + hexdata + '"' + ")";
  }
}
