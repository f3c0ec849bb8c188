/*
 * Evaluates a call to the internal sync-state function. It first checks that there are exactly two
 * arguments and that the first is a rule, function or special-function call. It then resolves the
 * second argument to a ContextReference and evaluates the first argument while that reference is
 * pushed as the context's load storage. The push and pop bracket the evaluation in try/finally, so
 * the storage stack is restored even when evaluation throws. Only the tree form is supported; the
 * pre-evaluated Value[] form always throws.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.Signal;

public final class SyncState extends SpecialFunction {
  public static final String FN_NAME = "syncstate_appian_internal";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public SyncState() {
    // The no-argument form derives its source token, id and Args from FN_NAME.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public SyncState(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private SyncState(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected SyncState defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new SyncState(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    validateParameters(body);
    Tree evaluableInvocation = body[0];
    Tree stateTarget = body[1];
    // The reference is resolved at argument position 1 before anything is pushed. A failure here
    // therefore throws before the try block, and popLoadStorage is never called without a matching
    // push.
    ContextReference contextReference = asContextReference(stateTarget, context, evalPath.addPosition(1));
    try {
      context.pushLoadStorage(contextReference);
      // The first argument is evaluated at position 0 while the reference is on top of the load
      // storage. Its value is returned directly.
      return evaluableInvocation.eval(evalPath.addPosition(0), context);
    } finally {
      context.popLoadStorage();
    }
  }

  private void validateParameters(Tree[] body) {
    int numberOfParameters = body.length;
    int numberOfExpectedParameters = 2;
    // For example, three arguments give the "Too many" message and one argument gives "Too few".
    // The count is checked before body[0] is read, so an empty body never indexes out of range.
    if (numberOfParameters != numberOfExpectedParameters) {
      if (numberOfExpectedParameters < numberOfParameters) {
        throw new ParseTreeException("Too many parameters for syncstate_appian_internal function; expected 2 parameters, but found "
            + numberOfParameters + " parameters.");
      } else {
        throw new ParseTreeException("Too few parameters for syncstate_appian_internal function; expected 2 parameters, but found "
            + numberOfParameters + " parameters.");
      }
    }
    Tree evaluableInvocation = body[0];

    if (!firstParameterIsValidType(evaluableInvocation)) {
      throw new ParseTreeException("Expected rule invocation at first argument but got " + evaluableInvocation);
    }
  }

  private ContextReference asContextReference(Tree secondParameter, AppianScriptContext context, EvalPath evalPath) throws ScriptException {
    // A referable tree is wrapped directly without being evaluated. Signal trees are excluded even
    // when referable; they, like any other tree, are evaluated and must produce a
    // ContextReference.
    if (secondParameter instanceof ReferableProvider && !(secondParameter instanceof Signal.SignalTree)) {
      return new ContextReference((ReferableProvider) secondParameter, context);
    } else {
      Value<?> evaluated = secondParameter.eval(evalPath, context);
      // A value that is not a ContextReference, including null, fails the instanceof check and
      // raises ParseTreeException.
      if (evaluated.getValue() instanceof ContextReference) {
        return (ContextReference) evaluated.getValue();
      } else {
        throw new ParseTreeException("Expected variable as second argument but got " + secondParameter);
      }
    }
  }

  private boolean firstParameterIsValidType(Tree firstParameter) {
    return firstParameter instanceof IsFreeformRule ||
        firstParameter instanceof IsFunctionCall ||
        firstParameter instanceof IsSpecialFunction;
  }
  
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the 'syncstate_appian_internal' function with pre-evaluated parameters");
  }
}
