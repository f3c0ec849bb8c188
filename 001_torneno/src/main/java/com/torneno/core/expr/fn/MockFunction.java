package com.torneno.core.expr.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.When;
import com.torneno.core.expr.tree.substitutingfunctions.IsSubstitutedFunction;
import com.torneno.core.expr.tree.substitutingfunctions.SpiedEvaluable;

/**
 * Mock function used for executing a mock expression when a function is mocked. Works for any type of function.
 */
public abstract class MockFunction extends Function implements IsSubstitutedFunction {

  private final Tree mockExpression;
  private final AppianScriptContext mockExpressionContext;
  final Evaluable function;
  final Id functionId;

  MockFunction(Tree mockExpression, AppianScriptContext mockExpressionContext, Evaluable function, Id functionId) {
    super();
    this.mockExpression = mockExpression;
    this.mockExpressionContext = mockExpressionContext;
    this.function = function;
    this.functionId = functionId;
  }

  /**
   * Metadata queries go to the mocked function, so caching, system-only status and resource
   * category match the real one.
   */
  @Override
  public boolean isSystemOnly() {
    return function.isSystemOnly();
  }

  @Override
  public boolean isCacheable() {
    return function.isCacheable();
  }

  @Override
  public String getName() {
    return function.getName();
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return function.getResourceBoundCategory();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // A positional call binds fv!count and 1-based fv!parameterN. Two arguments give fv!parameter1
    // and fv!parameter2.
    AppianBindings bindings = new AppianBindings();
    bindings.set(new Id(Domain.FV, "count"), Type.INTEGER.valueOf(value.length));

    for (int i = 0; i < value.length; i++) {
      bindings.set(new Id(Domain.FV, "parameter" + (i + 1)), value[i]);
    }

    // keywords is passed as null, so a fallthrough calls the real function positionally.
    return evalWithAddedBindings(evalPath, null, value, context, bindings);
  }

  /**
   * Evaluates the mock expression with the keyworded arguments bound, if keywords are present.
   */
  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    return evalKeywordedEvaluable(evalPath, keywords, value, context);
  }
  
  /**
   * Accepts keywords if present, accepts ordered parameters if keywords are null.
   * @param evalPath
   * @param keywords
   * @param value
   * @param context
   * @return
   * @throws ScriptException
   */
  Value evalKeywordedEvaluable(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    if (keywords == null) {
      // no keywords were passed in, we do not need to do anything special.
      return eval(evalPath, value, context);
    }

    AppianBindings bindings = new AppianBindings();
    // A keyword call binds fv!count and fv!parameters, but not fv!parameterN.
    bindings.set(new Id(Domain.FV, "count"), Type.INTEGER.valueOf(value.length));
    
    /*
     * Add fv!parameters to bindings: a map from each keyword to its respective argument.
     */    
    bindings.set(new Id(Domain.FV, "parameters"), Type.MAP.valueOf(new ImmutableDictionary(keywords, value)));
    return evalWithAddedBindings(evalPath, keywords, value, context, bindings);
  }

  /**
   * We use a fallthrough value to disambiguate when one of our when() branches fall through to evaluating the underlying evaluable instead
   * of returning a mocked value.
   */
  Value evalWithAddedBindings(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context, AppianBindings bindings)
      throws ScriptException {
    // A fresh marker for each call. when() branches that fall through return it, and a result
    // equal to it sends the call to the real function.
    final Value<String> onWhenFallthrough = Type.BLOB.valueOf("fallthrough");
    bindings.set(When.ON_FALLTHROUGH, onWhenFallthrough);

    // The mock expression runs in its defining context plus these bindings. The caller's context
    // is still used for the real call and for spy records.
    final AppianScriptContext nestedContext = AppianScriptContextBuilder.init().parent(mockExpressionContext).bindings(bindings).build();
    try {
      Value mockedReturnValue = mockExpression.eval(evalPath, nestedContext);
      if (mockedReturnValue.equals(onWhenFallthrough)) {
        return function.eval(evalPath, keywords, value, context);
      }

      // A spy records the call only when the mocked value is returned; on fallthrough nothing is
      // recorded here.
      if (function instanceof SpiedEvaluable) { // for spy
        ((SpiedEvaluable) function).recordEvalDataInContext(context, keywords, value);
      }
      return mockedReturnValue;
    } catch (StackOverflowError e) {
      // When the function is being mocked itself, we can get stack overflow issues
      // when the mock in the evaluated expression calls the function whose mock is in place.
      // (since the function is mocked already, the mock expression gets executed __again__)
      throw new ExpressionRuntimeException(
          "Calling mocked function in mock expression is not allowed. Please remove call to " + functionId + " from the mock expression.");
    } catch (SaveCompleted e) {
      // A completed save still counts as a call, so spies record it before the signal propagates.
      if (function instanceof SpiedEvaluable) { // for spy
        ((SpiedEvaluable) function).recordEvalDataInContext(context, keywords, value);
      }
      throw e;
    }
  }
}
