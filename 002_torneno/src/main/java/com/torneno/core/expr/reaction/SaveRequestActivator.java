package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.SignalIntegrityViolation;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.tempo.util.FeatureContext;

import java.util.function.BiFunction;

import org.apache.log4j.Logger;

/**
 * Activates the saveInto found at SaveRequest.
 */
public final class SaveRequestActivator {

  /**
   * Shared instance. All fields are static constants, so one instance serves every caller,
   * including SaveTree.activate.
   */
  public static final SaveRequestActivator ACTIVATOR = new SaveRequestActivator();

  private static final Logger LOG = Logger.getLogger(SaveRequestActivator.class);

  private static final ContextReferenceActivator CONTEXT_REF_ACTIVATOR = ContextReferenceActivator.INSTANCE;

  /**
   * Sentinel compared by identity in doActivate. It means the evaluated tree triggered nothing, so
   * activation falls back to the plain Value reaction.
   */
  private static final ReactionActivationResult NO_SAVE_ACTIVATED = new ReactionActivationResult(false);

  private SaveRequestActivator() {}

  /**
   * Installs saveRequest on the context for this activation, keeping the current listener. The
   * previous request is restored in the finally, even when an exception is thrown or the path is
   * inactive.
   */
  public void activate(AppianScriptContext context, SaveRequest saveRequest) {
    EvalPath evalPath = (EvalPath) saveRequest.getTrapId();
    Tree saveInto = context.findSaveInto(evalPath);

    // A missing saveInto is logged and ignored, not thrown, so the caller carries on.
    if (saveInto == null) {
      LOG.error("Cannot apply save request. No saveInto found at evalPath: " + saveRequest);
      return;
    }

    SaveRequest oldReactionRequest = context.getSaveRequest();
    LocalSideEffectListener listener = context.getLocalSideEffectListener();
    context.setSaveRequest(saveRequest, listener);

    try {
      if (saveInto instanceof ReactionTree) {
        if (context.isEvalPathInactive(evalPath)) {
          return;
        }

        activate(evalPath, context, saveInto);
      } else {
        // Non-reaction trees are evaluated in their own lexical path and context. A
        // ScriptException is rethrown unchecked.
        activateReactionContainer(saveInto);
      }
    } finally {
      context.setSaveRequest(oldReactionRequest, listener);
    }
  }

  private void activateReactionContainer(Tree tree) {
    EvalPath evalPath = tree.getLexicalEvalPath();
    AppianScriptContext context = tree.getLexicalContext();

    try {
      tree.eval(evalPath, context);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
  }

  /**
   * Activates a Value or Tree that is the saveInto from a save request.
   * @param evalPath the eval path of the saveInto
   * @param context the context to activate in
   * @param saveInto a Value or Tree to activate
   * @return the activated value and whether the reaction was triggered
   */
  public ReactionActivationResult activate(EvalPath evalPath, AppianScriptContext context, Object saveInto) {
    // SaveOperatorRuntimeException and SignalIntegrityViolation pass through unchanged. Any other
    // exception is wrapped with the eval path. If saveInto is neither a Value nor a Tree, both
    // arguments are null and it is handled like a null reaction.
    try {
      Value save = saveInto instanceof Value ? (Value) saveInto : null;
      Tree saveValueTree = saveInto instanceof Tree ? (Tree) saveInto : null;

      return doActivate(evalPath, context, save, saveValueTree);
    } catch (SaveOperatorRuntimeException | SignalIntegrityViolation e) {
      throw e;
    } catch (Exception e) {
      throw SaveOperatorRuntimeException.createSaveOperatorException(e, evalPath);
    }
  }

  /**
   * @param reaction - a Value of the reaction to activate
   * @param saveValueTree - an unevaluated Tree of the saveInto expression that will be used for top level
   *        nested save reaction based on the top level save request key.
   */
  private ReactionActivationResult doActivate(EvalPath evalPath, AppianScriptContext context, Value reaction, Tree saveValueTree)
  throws ScriptException {
    FeatureContext.beginMethod(SaveRequestActivator.class, "doActivateReaction");
    try {
      SaveRequest saveRequest = context.getSaveRequest();
      // activateValue sets the current save request while the tree evaluates. Activations nested
      // under it are therefore not top level, and they do not mark the request handled.
      boolean isTopLevelReaction = context.getCurrentSaveRequest() == null;

      // this local method is called in the nested finally's before the one in this try-finally
      // block, so the saveRequest is still accurate when we're working with it in here
      ActivatedReactionHandler activatedReactionHandler = (value, handled) -> handle(context, value, handled, saveRequest, isTopLevelReaction);

      // Only a top-level activation evaluates the tree. The tree's own context reference is
      // activated only when no Value reaction was supplied.
      if (isTopLevelReaction && saveValueTree != null) {
        ReactionActivationResult activatedSaveRequest = activateValue(evalPath, context, saveValueTree, activatedReactionHandler, reaction == null);
        if (activatedSaveRequest != NO_SAVE_ACTIVATED) {
          return activatedSaveRequest;
        }
      }

      if (reaction == null) {
        return activatedReactionHandler.apply(null, false);
      } else if (reaction.getType().isLValueContextReferenceType()) {
        Value yieldedValue = CONTEXT_REF_ACTIVATOR.activateContextReference(evalPath, context, reaction, saveRequest);
        return activatedReactionHandler.apply(yieldedValue, true);
      } else if (reaction.getType().isLValueType()) {
        return activatedReactionHandler.apply(reaction, false);
      } else if (!reaction.isNull()) {
        throw SaveOperatorRuntimeException.createSaveOperatorException(reaction, evalPath);
      }
      return activatedReactionHandler.apply(reaction, false);
    } finally {
      FeatureContext.endMethod();
    }
  }

  private ReactionActivationResult activateValue(
    EvalPath evalPath,
    AppianScriptContext context,
    Tree saveValueTree,
    ActivatedReactionHandler activatedReactionHandler,
    boolean activateContextReference)
  throws ScriptException {
    FeatureContext.beginMethod(SaveRequestActivator.class, "activateValue");
    try {
      SaveRequest saveRequest = context.getSaveRequest();
      SaveRequest oldReactionRequest = context.getCurrentSaveRequest();
      // Marks the request as current during evaluation, so nested activations see themselves as
      // not top level. It is restored before the handler runs.
      context.setCurrentSaveRequest(saveRequest);

      Value reactionValue = null;
      ReactionActivationResult activationResult = null;
      try {
        if (saveValueTree instanceof SaveTree) {
          // if we have a SaveTree, we use the evalSaveValue method
          reactionValue = ((SaveTree) saveValueTree).evalSaveValue();
        } else {
          reactionValue = saveValueTree.eval(evalPath, context);
        }
        FeatureContext.getCurrentFeatureContext().logMessage("ReactionTree evaluated");
        activationResult = ReactionTree.activateReactionTreeValue(context, reactionValue);
        FeatureContext.getCurrentFeatureContext().logMessage("ReactionTree processed");
      } finally {
        context.setCurrentSaveRequest(oldReactionRequest);
      }

      // activationResult is set here, because an evaluation failure leaves the method through the
      // finally.
      if (activationResult.isTriggered()) {
        return activatedReactionHandler.apply(activationResult.getValue(), activationResult.isTriggered());
      } else if (reactionValue != null) {
        Type activatedValueType = reactionValue.getType();
        // Null values and empty lists mean nothing to save and end in NO_SAVE_ACTIVATED.
        if (!activatedValueType.isLValueType() && !reactionValue.isNull() && !Value.isEmptyList(reactionValue)) {
          throw SaveOperatorRuntimeException.createSaveOperatorException(reactionValue, evalPath);
        } else if (activateContextReference && activatedValueType.isLValueContextReferenceType()) {
          // If the saveInto on a top level nested save evaluates to a context reference,
          // activate it here
          return activate(evalPath, context, reactionValue);
        }
      }
    } finally {
      FeatureContext.endMethod();
    }
    return NO_SAVE_ACTIVATED;
  }

  private interface ActivatedReactionHandler extends BiFunction<Value, Boolean, ReactionActivationResult> {}

  /**
   * Only top-level reactions mark the request handled. The flag becomes the result's triggered
   * state.
   */
  private static ReactionActivationResult handle(AppianScriptContext context, Value activatedReactionValue, boolean handle, SaveRequest reactionRequest, boolean isTopLevelReaction) {
    if (isTopLevelReaction) {
      reactionRequest.handled(context);
    }
    return new ReactionActivationResult(activatedReactionValue, handle);
  }
}
