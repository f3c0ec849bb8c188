/*
 * Stands in for a call to a function that can't be resolved, so that the failure surfaces when the
 * call runs rather than when it is parsed. At runtime, evalWrapped and eval ignore their arguments
 * and both go through throwFunctionException. At compile time, customizedResolve returns a
 * resolution whose evaluable throws when executed. Both paths try to recover a display name from a
 * function URN in the source text via getDisplayId, and both report an INVALID_FUNCTION
 * illegal-state metric before throwing.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.FunctionUrn;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.SupportsProjection;
import com.torneno.core.expr.tree.Variable;

import java.util.Optional;

/**
 * This special function is substituted whenever an invalid function call is detected.
 * Its main purpose is to throw an exception (and log the incident to the illegal state metrics observer), as if the invalid function was a valid function.
 *
 * This has to cover 2 code paths:
 *
 * - At runtime parse trees - under which invalid functions should throw at evaluation time (not parse time).
 *   eval() and evalWrapped() are implemented to disregard arguments and always throw.
 *
 * - At compile time - customizedResolve() returns a resolution whose evaluable throws an ExpressionRuntimeException-based
 *   FunctionException when executed.
 */
public final class InvalidFunction extends SpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "invalidFunction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Both factory methods build instances with no lexical path or context; the no-argument form
   * uses this function's own name as its source, id and args.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new InvalidFunction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new InvalidFunction(null, null, source, id, args);
      }

    };
  }

  private InvalidFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private InvalidFunction(InvalidFunction copy, Type castType) {
    super(copy, castType);
  }

  private InvalidFunction(InvalidFunction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public InvalidFunction withChildren(Tree[] body) {
    return new InvalidFunction(this, body);
  }

  private InvalidFunction() {
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
  }

  @Override
  public boolean isSystemOnly() {
    return false;
  }

  @Override
  public Tree withCastType(final Type castType) {
    // The same instance is reused when the cast type is unchanged; otherwise a copy carries the
    // new cast type.
    return sameCastType(castType) ? this : new InvalidFunction(this, castType);
  }

  @Override
  public <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    return throwFunctionException(evalPath, context);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    return throwFunctionException(evalPath, context);
  }

  /**
   * Declared to return a value only so that callers can write return throwFunctionException(...);
   * every path through it ends in a throw.
   */
  private <T> Value<T> throwFunctionException(EvalPath evalPath, AppianScriptContext context) {
    TokenText source = getSource();
    Id displayId = getDisplayId(source);
    // With no URN in the source text there is no user-facing name, so the raw id is logged and a
    // ParseTreeException is thrown instead of a FunctionException.
    if (displayId == null) {
      logFunctionEvoIllegalStateMetric(evalPath, context, source, id.toString());
      throw new ParseTreeException("Invalid function " + id + " (not available as [])");
    }
    String functionName = displayId.getKey();
    ExpressionRuntimeException e = new ExpressionRuntimeException("The function '" + functionName + "' is unavailable.", true);
    // The failure is reported under the display id rather than the internal id, with the runtime
    // exception as its cause.
    FunctionException functionException = FunctionException.create(displayId, e.getMessage(), e, true);
    // The metric is logged after the exception is built but before it is thrown, so a call that
    // fails on this path is always counted.
    logFunctionEvoIllegalStateMetric(evalPath, context, source, functionName);
    throw functionException;
  }

  public static Id getDisplayId(TokenText source) {
    String expression = source.getExpression();
    // Parsing starts at the first URN prefix and drops the last character of the expression; a
    // missing prefix or a URN that doesn't parse yields null.
    int beginIndex = expression.indexOf("urn:appian:function");
    if (beginIndex == -1) {
      return null;
    }
    FunctionUrn functionUrn = FunctionUrn.parse(expression.substring(beginIndex, expression.length() - 1));
    return functionUrn == null ? null : functionUrn.getDisplayId();
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Deferring keeps the source, id and args but binds the given lexical path and context into a
    // new instance.
    return new InvalidFunction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  // used at compile time

  @Override
  public Optional<FunctionCall.Resolved> customizedResolve(EvalPath referencePath, AppianScriptContext context, Id id) {
    // Only an IdWithSource carries source text; for any other id, both the source and the display
    // id stay null and the resolution falls back to the given id.
    boolean idIsWithSource = id instanceof Variable.IdWithSource;
    TokenText source = idIsWithSource ? ((Variable.IdWithSource)id).getSource() : null;
    Id displayId = idIsWithSource ? getDisplayId(source) : null;
    // The evaluable captures source, displayId and id from this call, so it fails the same way on
    // every execution, whatever arguments it receives.
    Evaluable poisonedEvaluable = new DefaultEvaluable() {

      @Override
      protected Value<?> eval0(final EvalPath evalPath, final String[] keywords, final Value[] params, final AppianScriptContext contextToUse) throws ScriptException {
        // Without a display id, the message names this function (FN_NAME), while the exception is
        // still raised under the resolved id.
        String functionName = displayId == null ? FN_NAME :  displayId.getKey();
        ExpressionRuntimeException e = new ExpressionRuntimeException("The function '" + functionName + "' is unavailable.");
        logFunctionEvoIllegalStateMetric(evalPath, contextToUse, source, functionName);
        throw FunctionException.create(displayId == null ? id : displayId, e.getMessage(), e, true);
      }

    };
    // Resolution always succeeds here, so compile time never rejects the call; the failure is
    // deferred to the poisoned evaluable.
    return Optional.of(new FunctionCall.Resolved(referencePath, poisonedEvaluable, displayId == null ? id : displayId, context, true, true, false,false, source));
  }

  // utils

  private void logFunctionEvoIllegalStateMetric(EvalPath evalPath, AppianScriptContext context, TokenText source, String functionName) {
    // The call site is built from the context and path of the failing evaluation, and the metric
    // message carries the function name.
    CallSiteInfo callSiteInfo = createCallSiteInfo(context, evalPath);
    context.getExpressionEnvironment().getExpressionsMonitor()
        .getIllegalStatesMetricsObserver()
        .observe(IllegalStateMetric.INVALID_FUNCTION, callSiteInfo,
            "Potential incorrect to-stored transformation of canonical name reference for an evolved function: " + functionName);
  }

}
