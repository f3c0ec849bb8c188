/*
 * A reaction tree that, when activated, evaluates its first argument to get the key of an external
 * reaction function. It looks that function up in a provider resolved from the context, evaluates
 * the remaining arguments and invokes the function. The context is notified at start, just before
 * the call, and on either success or failure. The top-level external-call cache and object cache
 * are cleared after every attempt, whether it succeeded or not. copyWithSaveValue builds a new
 * tree over the same body, using a save context that holds the assigned value.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.services.ServiceContext;
import com.google.common.base.Preconditions;

import java.util.Arrays;

final class ExternalReactionTree extends ReactionTree {
  final AppianScriptContext context;
  private final EvalPath evalPath;
  /**
   * The provider is looked up on the first activation and then reused by this instance. Copies
   * made by copyWithSaveValue start with it unset and look it up again.
   */
  private ReactionFunctionProvider reactionFunctionProvider;

  public ExternalReactionTree(EvalPath evalPath, Tree[] tree, Type outputType, AppianScriptContext context,
      TokenText source) {
    super(evalPath, context, source, tree);
    Preconditions.checkNotNull(tree);
    // At least one tree is required because activate reads body[0] as the reaction key.
    Preconditions.checkArgument(tree.length >= 1);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(evalPath);
    this.evalPath = evalPath;
    this.context = context;
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }

  /*
   * Always requests the object cache to be cleared, since the reaction function
   * may mutate objects that were dereferenced before.
   */
  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  @Override
  public ReactionActivationResult activate() throws ScriptException {
    Tree[] body = getBody();

    Tree keyTree = body[0];

    context.onNewExternalSideEffectStart();

    //Evaluate the first arg. The first arg to the externalReaction smart service is the reaction name.
    Value<?> keyValue = keyTree.eval(evalPath, context);

    // The key value is turned into text, and ReactionKeyWithOptions derives the lookup key from
    // it. The whole options object, not only the key, is passed to
    // beforeExternalSideEffectActivation.
    String rawKey = String.valueOf(keyValue);
    ReactionKeyWithOptions reactionKeyWithOptions = new ReactionKeyWithOptions(rawKey);
    String key = reactionKeyWithOptions.getKey();

    if (reactionFunctionProvider == null) {
      ServiceContext sc = context.getServiceContext();
      reactionFunctionProvider = context.findServiceMatch(sc, ReactionFunctionProvider.class);
    }
    ReactionFunction reactionFunction = reactionFunctionProvider.getReaction(key);

    if (reactionFunction != null) {
      // Arguments after the key are evaluated and dereferenced left to right before the function
      // is called. A ScriptException from any of them is rethrown unchecked by tryEval.
      Value[] args = Arrays.stream(body).skip(1).map(t -> tryEval(t)).toArray(Value[]::new);
      Value yieldedValue;

      try{
        context.beforeExternalSideEffectActivation(reactionKeyWithOptions);
        yieldedValue = reactionFunction.activate(args);
      } catch(Exception e){
        // The failure record has a null result and activatedSuccessfully false. The original
        // exception is then rethrown unchanged.
        context.onExternalSideEffectFailure(new ExternalSideEffect(key,
            reactionFunction.getDisplayNameSupplier(context.getLocale()), args, null, false));
        throw e;
      } finally {
        //clear the external function call cache after every external reaction
        context.getAppianTopParent().clearExternalFunctionCallCache();

        //clear the local cache every time we perform a side effect
        context.getAppianTopParent().clearObjectCache();
      }

      // Success is reported only after the finally block has cleared both caches.
      context.onExternalSideEffectSuccess(new ExternalSideEffect(key,
          reactionFunction.getDisplayNameSupplier(context.getLocale()), args, yieldedValue));

      return new ReactionActivationResult(yieldedValue, true);
    }
    // Reached only when the provider has no function under the key; the message names the missing
    // key.
    throw new ExpressionRuntimeException(String.format("External Reaction Function with name %s, does not exist.", key));
  }

  private Value tryEval(Tree tree) {
    try {
      return tree.eval(evalPath, context).dereference();
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
  }

  @Override
  protected Value evalSaveValue() {
    return Type.REACTION_TREE.valueOf(this);
  }

  @Override
  public ReactionTree copyWithSaveValue(Value assignValue) {
    // The copy keeps the body, cast type and source, but evaluates in a save context built from
    // the current context and the assigned value.
    AppianScriptContext saveContext = createSaveContext(context, assignValue);
    return new ExternalReactionTree(evalPath, getBody(), getCastType(), saveContext, source);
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
