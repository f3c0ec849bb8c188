/*
 * Static helpers that parse an expression with the script context's expression environment,
 * evaluate it along an evaluation path and optionally cast the result to a target type. Parse,
 * evaluation and cast failures are each rethrown as ExpressionRuntimeException with a message
 * naming the expression and, for evaluation, the bindings. The String overloads treat their input
 * as display form. A separate helper renders a string map as dictionary literal text.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Expressions {
  private static final Logger LOG = LoggerFactory.getLogger(Expressions.class);

  private Expressions() {}

  /**
   * Do not use this method if either Expression or AppianScriptContext are confidential. Insecure logs.
   */
  public static Value<?> eval(AppianScriptContext scriptCtx, EvalPath evalPath, String expression) {
    // The string is taken as display form, so it is converted to stored form during parsing if
    // needed.
    return eval(scriptCtx, evalPath, Expression.fromDisplayForm(expression));
  }

  /**
   * Do not use this method if either Expression or AppianScriptContext are confidential. Insecure logs.
   */
  public static Value<?> eval(AppianScriptContext scriptCtx, EvalPath evalPath, Expression expression) {
    Parse compiledExpr;
    try {
        // Parsing uses the context's environment, so any format conversion follows that
        // environment rather than a default one.
        compiledExpr = ParseFactory.create(expression, scriptCtx.getExpressionEnvironment());
    }
    catch(ScriptException e) {
        // The message embeds the expression's toString, which is its original input text.
        throw new ExpressionRuntimeException(e, String.format("Could not parse the expression \"%s\".", expression));
    }

    try {
        return compiledExpr.eval(evalPath, scriptCtx);
    }
    catch (Exception e) {
        // Any exception from evaluation is wrapped; the message includes the bindings' string form
        // and simple class name.
        String msg = String.format("An error occurred while trying to evaluate the expression \"%s\" using \"%s (%s)\" as the context.", expression, scriptCtx.getBindings(), scriptCtx.getBindings().getClass().getSimpleName());
        throw new ExpressionRuntimeException(e, msg);
    }
  }

  /**
   * Do not use this method if either Expression or AppianScriptContext are confidential. Insecure logs.
   */
  public static <T> Value<T> eval(AppianScriptContext scriptCtx, EvalPath evalPath, String expression, Type<T> targetType) {
    return eval(scriptCtx, evalPath, Expression.fromDisplayForm(expression), targetType);
  }

  /**
   * Do not use this method if either Expression or AppianScriptContext are confidential. Insecure logs.
   */
  public static <T> Value<T> eval(AppianScriptContext scriptCtx, EvalPath evalPath, Expression expression, Type<T> targetType) {
    // Evaluation errors arrive already wrapped from the other overload; only the cast below is
    // caught here.
    Value<?> evaluationResult = eval(scriptCtx, evalPath, expression);

    Value<T> result;
    try {
      result = targetType.cast(evaluationResult, scriptCtx.getSession());
    } catch(Exception e) {
      String msg = String.format("An error occurred while trying to cast the value [%s] to the type \"%s\".", evaluationResult, targetType);
      throw new ExpressionRuntimeException(e, msg);
    }

    
    // The guard avoids building the message, including the bindings' string form, unless debug
    // logging is on.
    if(LOG.isDebugEnabled()) {
      AppianBindings bindings = scriptCtx.getBindings();
      String msg = String.format("The evaluation of the expression \"%s\" using \"%s (%s)\" as the context yielded \"%s\". Casting that result to a %s yielded \"%s\".", expression, bindings, bindings.getClass().getSimpleName(), evaluationResult, targetType, result);
      LOG.debug(msg);
    }
    
    return result;
  }

  /**
   * Keys and values are appended verbatim with no quoting or escaping, in the map's iteration
   * order; for example entries a=1 and b=x give "{a:1,b:x}", and an empty map gives "{}".
   */
  public static String toDictionaryLiteralExpression(final Map<String,String> map) {
    final StringBuilder sb = new StringBuilder();
    sb.append('{');
    boolean goon;
    final Set<Map.Entry<String, String>> entrySet = map.entrySet();
    final Iterator<Map.Entry<String, String>> it = entrySet.iterator();
    goon = it.hasNext();
    while(goon) {
      final Map.Entry<String,String> next = it.next();
      sb.append(next.getKey()).append(':').append(next.getValue());
      // Checking for a next entry before appending the separator puts commas only between entries,
      // never after the last.
      goon = it.hasNext();
      if(goon) {
        sb.append(',');
      }
    }
    sb.append('}');

    return sb.toString();
  }
}
