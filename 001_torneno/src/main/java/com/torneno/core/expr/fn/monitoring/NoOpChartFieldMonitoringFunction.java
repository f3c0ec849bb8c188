/*
 * Evaluates chartField_latency as a pass-through: it requires three keyword parameters and returns
 * the result of evaluating the third, evaluationBody, unchanged. As a SpecialFunction it receives
 * unevaluated trees, so chartFieldType and recordTypeUuid are never evaluated here. The private
 * constructors back the factory, the copy-with-children, cast-type and deferral paths, each
 * rebuilding an instance with the same source, id and args.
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

public final class NoOpChartFieldMonitoringFunction extends SpecialFunction {

  public static final String FN_NAME = "chartField_latency";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * The bare instance takes its source text and args from FN_NAME alone, with no eval path or
   * context.
   */
  private NoOpChartFieldMonitoringFunction() {
    super(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  private NoOpChartFieldMonitoringFunction(TokenText source, Id id, Args args) {
    super(null, null,  source, id, args);
  }

  /**
   * Reached only from defer0, to keep the lexical eval path and context of a deferred call.
   */
  private NoOpChartFieldMonitoringFunction(EvalPath lexicalEvalPath, AppianScriptContext context, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, context, source, id, args);
  }

  private NoOpChartFieldMonitoringFunction(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  private NoOpChartFieldMonitoringFunction (NoOpChartFieldMonitoringFunction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public NoOpChartFieldMonitoringFunction withChildren(Tree[] newChildren) {
    return new NoOpChartFieldMonitoringFunction(this, newChildren);
  }

  /**
   * Gives callers both a bare instance and one built from parsed source, id and args without
   * exposing the private constructors.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new NoOpChartFieldMonitoringFunction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new NoOpChartFieldMonitoringFunction(source, id, args);
      }
    };
  }

  @Override
  protected <T> Value<T> eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Both bounds are the keyword count, so exactly three arguments are required; reorderKeywords
    // then orders them to match KEYWORDS, which puts evaluationBody at index 2.
    ParameterCountException.check(body, KEYWORDS.length, KEYWORDS.length);
    Tree[] reorderedBody = reorderKeywords(body);
    if (reorderedBody.length != 3){
      throw new FunctionException("This function must take 3 parameters.");
    }
    return reorderedBody[2].eval(evalPath, context); // Third param is the user's expression, evaluated as is
  }

  /**
   * getKeywords hands out a clone so callers cannot alter this shared array, while
   * getExpectedKeywords returns it directly to the superclass.
   */
  private static final String[] KEYWORDS = new String[] {"chartFieldType", "recordTypeUuid", "evaluationBody"};

  @Override
  public String[] getKeywords() {
    return KEYWORDS.clone();
  }

  @Override
  protected String[] getExpectedKeywords() {
    return KEYWORDS;
  }

  @Override
  public Tree withCastType(Type newCastType) {
    // An unchanged cast type returns this instance; only a different type produces a copy carrying
    // it.
    if (sameCastType(newCastType)) {
      return this;
    }
    return new NoOpChartFieldMonitoringFunction(this, newCastType);
  }

  /**
   * Always throws; evaluation runs only through eval0 on unevaluated trees.
   */
  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    throw new FunctionException("Cannot evaluate " + FN_NAME + " with pre-evaluated parameters");
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext context) {
    return new NoOpChartFieldMonitoringFunction(lexicalEvalPath, context, source, id, args);
  }

}
