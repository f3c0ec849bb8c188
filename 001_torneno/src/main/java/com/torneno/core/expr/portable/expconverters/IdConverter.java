/*
 * Writes an identifier value in one of four ways. Null becomes a null cast to the id-reference
 * type, and a Projection writes itself using the context. An Id in an evaluable domain uses its
 * own text, and any other Id is internalized.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Variable;

import java.util.Map;

public class IdConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
                        Map<Type, ExpressionWriter> customConverters, AppianScriptContext context, Type forcedCastType) {

    if (value == null) {
      return displayCastExpression(Type.ID_REFERENCE, "null", simplifyMask, forcedCastType);
    }

    // A Projection is written by its own toString, given the context and true, before any cast to
    // Id is attempted.
    if (value instanceof Projection) {
      return ((Projection) value).toString(context, true);
    }

    // Any value that is neither null nor a Projection must be an Id, otherwise this cast throws
    // ClassCastException.
    final Id id = (Id) value;
    if (Variable.isEvaluableDomain(id.getDomain())) {
      return id.toString();
    } else {
      // Ids outside evaluable domains are internalized
      return internalize(expressionValue, value);
    }
  }
}
