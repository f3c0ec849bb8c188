/*
 * Evaluates gridField_latency as a pass-through that takes a single argument and returns the
 * result of evaluating it unchanged. As a SpecialFunction it works on unevaluated trees. The
 * static factory, withChildren, withCastType and defer0 each rebuild an instance through one of
 * the private constructors, carrying source, id and args forward. Unlike the chart variant, it
 * declares no keywords and does no reordering.
 */
package com.torneno.core.expr.fn.monitoring;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

public final class NoOpGridFieldMonitoringFunction extends SpecialFunction {

  public static final String FN_NAME = "gridField_latency";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * The bare instance takes its source text and args from FN_NAME, with a null eval path and
   * context.
   */
  private NoOpGridFieldMonitoringFunction() {
    super(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  private NoOpGridFieldMonitoringFunction(TokenText source, Id id, Args args) {
    super(null, null,  source, id, args);
  }

  /**
   * Reached only from defer0, which keeps the lexical eval path and context alongside the original
   * source.
   */
  private NoOpGridFieldMonitoringFunction(EvalPath lexicalEvalPath, AppianScriptContext context, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, context, source, id, args);
  }

  private NoOpGridFieldMonitoringFunction(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  /**
   * Copies this instance but replaces its child trees, as withChildren requires.
   */
  private NoOpGridFieldMonitoringFunction(NoOpGridFieldMonitoringFunction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public NoOpGridFieldMonitoringFunction withChildren(Tree[] newChildren) {
    return new NoOpGridFieldMonitoringFunction(this, newChildren);
  }

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new NoOpGridFieldMonitoringFunction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new NoOpGridFieldMonitoringFunction(source, id, args);
      }
    };
  }

  @Override
  protected <T> Value<T> eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Both bounds are 1, so zero or two arguments fail before anything is evaluated; the sole tree
    // is then evaluated in the caller's eval path and context.
    ParameterCountException.check(body, 1, 1);
    return body[0].eval(evalPath, context); // The only param is the user's expression, evaluated as is
  }

  @Override
  public Tree withCastType(Type newCastType) {
    // An unchanged cast type returns the same instance; only a different one produces a copy.
    if (sameCastType(newCastType)) {
      return this;
    }
    return new NoOpGridFieldMonitoringFunction(this, newCastType);
  }

  /**
   * Always throws, because this function evaluates only unevaluated trees through eval0.
   */
  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    throw new FunctionException("Cannot evaluate " + FN_NAME + " with pre-evaluated parameters");
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext context) {
    return new NoOpGridFieldMonitoringFunction(lexicalEvalPath, context, source, id, args);
  }

}
