/*
 * Declares a whitelist-aware conversion of a Value to expression text and routes the inherited
 * converter entry point into it.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.AppianScriptContext;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class WhitelistAwareExpressionWriter extends ExpressionWriter {

  public abstract String convert(
      Value value,
      int typesToSuppress,
      Map<Type, String> typeWrapperRules,
      Map<Type, ExpressionWriter> customConverters,
      Set<QName> typeWhitelist,
      AppianScriptContext appianScriptContext);

  @Override
  public String convert(
      Type type, Object o, Value v, int i,
      Map<Type, String> map, Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext context) {
    // The type and raw object are ignored, and a null whitelist is passed.
    return convert(v, i, map, customConverters, null, context);
  }
}
