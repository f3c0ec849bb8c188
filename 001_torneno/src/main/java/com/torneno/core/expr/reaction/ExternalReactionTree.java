/*
 * Holds the unevaluated key and argument trees of an externalReaction call, together with the eval
 * path and context captured when it was evaluated, and performs the side effect when activate is
 * called. Activation evaluates the key and looks up a ReactionFunction through a
 * ReactionFunctionProvider taken from the context's service context and kept in a field. It then
 * evaluates the remaining trees as arguments, calls the function, reports success or failure to
 * the context and clears the top context's caches. copyWithSaveValue rebuilds the tree over a save
 * context built from a substituted value, ready to be activated.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.services.ServiceContext;

/**
 * Runs an external side effect as a {@link ReactionTree}.
 */
public final class ExternalReactionTree extends ReactionTree {

  final AppianScriptContext context;
  private final EvalPath evalPath;
  /**
   * Resolved lazily on the first activation and carried into cast-type and children copies; a tree
   * built by copyWithSaveValue starts with null and resolves it again.
   */
  private ReactionFunctionProvider reactionFunctionProvider;

  public ExternalReactionTree(EvalPath evalPath, Tree[] tree, AppianScriptContext context, TokenText source) {
    super(evalPath, context, source, tree);
    PortablePreconditions.checkNotNull(tree);
    // The body must hold at least the key tree at index 0.
    PortablePreconditions.checkArgument(tree.length >= 1);
    PortablePreconditions.checkNotNull(context);
    PortablePreconditions.checkNotNull(evalPath);
    this.evalPath = evalPath;
    this.context = context;
  }

  protected ExternalReactionTree(ExternalReactionTree copy, Type castType) {
    super(copy, castType);
    this.context = copy.context;
    this.evalPath = copy.evalPath;
    this.reactionFunctionProvider = copy.reactionFunctionProvider;
  }

  private ExternalReactionTree(ExternalReactionTree copy, Tree[] body) {
    super(copy, body);
    this.context = copy.context;
    this.evalPath = copy.evalPath;
    this.reactionFunctionProvider = copy.reactionFunctionProvider;
  }

  @Override
  public ExternalReactionTree withChildren(Tree[] body) {
    return new ExternalReactionTree(this, body);
  }

  @Override
  public ExternalReactionTree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new ExternalReactionTree(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  @Override
  public ReactionActivationResult activate(boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener,
      SaveRequest saveRequest) throws ScriptException {
    // Builds the path used for every evaluation in this activation from the stored path plus the
    // save-request flag, listener and request.
    EvalPath evalPath = this.evalPath.setCurrentSaveRequestNotNull(currentSaveRequestNotNull)
        .localSideEffectListener(localSideEffectListener)
        .saveRequest(saveRequest);
    Tree[] body = getBody();
    Tree keyTree = body[0];
    // The start notification is sent before the key is evaluated, so an error while evaluating the
    // key occurs after the start has been reported.
    context.onNewExternalSideEffectStart();
    // evaluate the key that names the reaction function
    Value<?> keyValue = keyTree.eval(evalPath, context);
    String rawKey = String.valueOf(keyValue);
    // The raw key is parsed by ReactionKeyWithOptions; only its getKey() result is used for lookup
    // and reporting, while the whole object goes to the before-activation listener.
    ReactionKeyWithOptions reactionKeyWithOptions = new ReactionKeyWithOptions(rawKey);
    String key = reactionKeyWithOptions.getKey();

    if (reactionFunctionProvider == null) {
      ServiceContext sc = context.getServiceContext();
      reactionFunctionProvider = context.findServiceMatch(sc, ReactionFunctionProvider.class);
    }
    // The provider returns null for an unknown or disabled key, and that case falls through to the
    // exception at the end.
    ReactionFunction reactionFunction = reactionFunctionProvider.getReaction(key);

    if (reactionFunction != null) {
      int length = body.length;
      // start at 1 to skip key
      Value[] args = new Value[length - 1];
      for (int i = 1; i < length; i++) {
        try {
          args[i - 1] = body[i].eval(evalPath, this.context).dereference();
        } catch (ScriptException e) {
          throw new ExpressionRuntimeException(e);
        }
      }
      Value yieldedValue;
      try {
        // The listener runs inside the try, so an exception it throws also triggers the failure
        // report and the cache clearing.
        evalPath.activateBeforeExternalSideEffectActivationListener(reactionKeyWithOptions);
        // Context-dependent functions also receive this tree's context.
        if (reactionFunction instanceof ContextDependentReactionFunction) {
          yieldedValue = ((ContextDependentReactionFunction) reactionFunction).activate(args, this.context);
        } else {
          yieldedValue = reactionFunction.activate(args);
        }
      } catch (Exception e) {
        // The failure is recorded with a null result and the flag set to false, then the original
        // exception is rethrown.
        context.onExternalSideEffectFailure(new ExternalSideEffect(key, reactionFunction.getDisplayNameSupplier(context.getLocale()), args, null, false));
        throw e;
      } finally {
        // This finally block runs on success and on failure, so later evaluations never reuse
        // external call results or cached objects from before the side effect.
        final AppianScriptContextTop appianScriptContextTop = this.context.getAppianTopParent();
        // clear caches after every activation attempt
        appianScriptContextTop.clearExternalFunctionCallCache();
        appianScriptContextTop.clearObjectCache(true);
      }

      // Success is reported only after the caches have been cleared, and the result is marked as
      // triggered.
      context.onExternalSideEffectSuccess(new ExternalSideEffect(key, reactionFunction.getDisplayNameSupplier(context.getLocale()), args, yieldedValue));
      return new ReactionActivationResult(yieldedValue, true);
    }
    throw new ExpressionRuntimeException(String.format("External Reaction Function with name %s, does not exist.", key));
  }

  @Override
  protected Value evalSaveValue(boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener,
      SaveRequest saveRequest) {
    // The save value is this tree itself, wrapped as a REACTION_TREE value.
    return Type.REACTION_TREE.valueOf(this);
  }

  @Override
  public ReactionTree copyWithSaveValue(Value assignValue) {
    // The new tree shares this tree's body and path but uses a save context built from
    // assignValue.
    AppianScriptContext saveContext = createSaveContext(this.context, assignValue);
    return new ExternalReactionTree(evalPath, getBody(), saveContext, source);
  }

  @Override
  protected StringBuilder appendReactionName(StringBuilder sb) {
    return sb.append("java!ExternalReactionTree");
  }

  @Override
  protected AppianScriptContext getAppianScriptContext() {
    return this.context;
  }
}
