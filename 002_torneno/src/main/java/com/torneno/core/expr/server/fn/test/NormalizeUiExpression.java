/*
 * Implements normalizeuiexpression. It binds the first argument as ri!ui and an optional second
 * argument as ri!includeAnyAttrs, which defaults to false. It then evaluates a fixed call to
 * a!sdx_normalizeui in a child context whose parent is the caller's context. That call is parsed
 * once into a static Parse when the class loads; a parse failure there becomes an Error, which
 * stops the class from initializing.
 */
package com.torneno.core.expr.server.fn.test;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class NormalizeUiExpression extends Function {
  public static final String FN_NAME = "normalizeuiexpression";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 2);
    Id rootBinding = new Id(Domain.RI, "ui");
    Id ignoreAttrs = new Id(Domain.RI, "includeAnyAttrs");
    AppianBindings bindings = new AppianBindings();
    bindings.put(rootBinding, clone(value[0]));
    
    if (value.length == 2)
      bindings.put(ignoreAttrs, value[1]);
    else
      bindings.put(ignoreAttrs, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE));
    
    AppianScriptContext evalContext = AppianScriptContextBuilder.init()
        .bindings(bindings)
        .domain(Domain.RI)
        .parent(context)
        .build();
    
    return evalPreParsedExpression(evalPath, NORMALIZE_EXPR, evalContext);
  }

  /**
   * Converts the value to the API's typed value form and back, so the binding holds the value
   * produced by that round trip rather than the argument object.
   */
  private static Value clone(Value ui) {
    return API.typedValueToValue(API.valueToTypedValue(ui));
  }

  private static final Parse NORMALIZE_EXPR = normalizeExpression();

  private static Parse normalizeExpression() {
    try {
      return ParseFactory.create("a!sdx_normalizeui(ui:ri!ui, includeAnyAttrs:ri!includeAnyAttrs)");
    } catch (Exception e) {
      throw new Error(e);
    }
  }

  private static Value<Object> evalPreParsedExpression(EvalPath evalPath, Parse parse,
      AppianScriptContext context) throws ScriptException {
    // Contexts that use lifted evaluation and are not inside a synthetic function get the lifted
    // form, whose result is snapshotted against evalPath; all other contexts evaluate the parse
    // directly.
    return context.useLiftedEvaluationAndNotInsideSyntheticFunction()
        ? parse.lift().eval(context).snapshot(evalPath, context)
        : parse.eval(context);
  }
}
