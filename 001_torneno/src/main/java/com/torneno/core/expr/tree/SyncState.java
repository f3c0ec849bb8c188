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
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Special function that evaluates a rule or action invocation with load storage pointed at a local
 * variable, so the variable's state is read from and stored back through that reference.
 */
public final class SyncState extends PublicSpecialFunction {

  public final static String FN_NAME = "syncstate_appian_internal";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);

  public static SpecialFactory getSpecialFactory() {

    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new SyncState();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new SyncState(source, id, args);
      }

    };
  }

  public SyncState() {
    // Without a source, the function name serves as the token text and the argument list starts
    // empty.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public SyncState(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private SyncState(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected SyncState(SyncState copy, Type castType) {
    super(copy, castType);
  }

  private SyncState(SyncState copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public SyncState withChildren(Tree[] body) {
    return new SyncState(this, body);
  }

  @Override
  public SyncState withCastType(Type castType) {
    // An unchanged cast type returns this instance instead of allocating a copy.
    if (sameCastType(castType)) {
      return this;
    }

    return new SyncState(this, castType);
  }

  @Override
  protected SyncState defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The deferred copy captures the lexical path and context and shares the existing source, id
    // and args.
    return new SyncState(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // First, validate that the parameter list is of the correct format
    validateParameters(body);

    // We will only ever be called with two parameters:
    // 1. evaluable invocation that defines the action or rule called on context
    Tree evaluableInvocation = body[0];
    // 2. reference to the local variable for which we want to sync state
    Tree stateTarget = body[1];
    //Set load storage to rule's environment to get the (stale) context and then sync so that it is stored properly after the rule call
    ContextReference contextReference = asContextReference(stateTarget, context, evalPath.addPosition(1));
    // The target is resolved at argument position 1 before the invocation runs at position 0, so
    // the invocation sees the reference from the start.
    return evaluableInvocation.eval(evalPath.addPosition(0).loadStorage(contextReference), context);
  }

  private void validateParameters(Tree[] body) {
    int numberOfParameters = body.length;
    // Exactly two arguments are accepted; more or fewer fail with a message that names the actual
    // count.
    if (2 != numberOfParameters) {
      if (2 < numberOfParameters) {
        throw new ParseTreeException("Too many parameters for " + FN_NAME + " function; expected 2 parameters, but found "
            + numberOfParameters + " parameters.");
      }
      throw new ParseTreeException("Too few parameters for " + FN_NAME + " function; expected 2 parameters, but found "
          + numberOfParameters + " parameters.");
    }

    Tree firstParameter = body[0];
    // The check runs at evaluation time, yet a non-invocation first argument is still reported as
    // a parse error.
    if (!firstParameter.supportsEvaluableInvocation()) {
      throw new ParseTreeException("Expected rule invocation at first argument but got " + firstParameter);
    }
  }

  private ContextReference asContextReference(Tree secondParameter, AppianScriptContext context, EvalPath evalPath)
      throws ScriptException {
    // If this is an accessor and not a computed parameter, we should not eval it a few lines below, so handle it
    // separately so that:
    // 1. A load storage reference is not unnecessarily put on the stack
    // 2. Prevent a raw ContextReference from being handled like a storage token that might be chained
    if (secondParameter instanceof ReferableProvider) {
      return new ContextReference((ReferableProvider) secondParameter, context, evalPath);
    }

    // If the parameter is not a referable term, we still might be able to resolve the value of the tree to a
    // ContextReference if it is a load storage that was previously referenced, so try to eval it
    Value<?> evaluated = secondParameter.eval(evalPath, context);
    // Only a ContextReference result is accepted; any other value falls through to the error
    // below.
    if (evaluated.getValue() instanceof ContextReference) {
      return (ContextReference) evaluated.getValue();
    }

    // If we can't handle it either way at this point, it must have a restriction on its usage
    throw new ParseTreeException("Expected variable as second argument but got " + secondParameter);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Pre-evaluated arguments are rejected because the invocation must run under load storage,
    // which a computed value can no longer provide.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters");
  }

}
