/*
 * Activates a save target, given as a Value or as a Tree, within a save request and reports the
 * outcome as a ReactionActivationResult. activate splits the input, runs doActivate, and for a
 * top-level reaction, meaning there is no current save request, marks saveRequest handled
 * afterwards; failures that are not already save-operator exceptions are wrapped. doActivate first
 * evaluates a top-level tree and tries it as a reaction tree value. If that is not triggered, it
 * activates context-reference values through ContextReferenceActivator, passes other lvalues back
 * untriggered, and rejects other non-null values.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.tempo.util.FeatureContext;

public final class SaveRequestActivator {

  /**
   * Shared stateless instance; the private constructor prevents others.
   */
  public static final SaveRequestActivator ACTIVATOR = new SaveRequestActivator();

  private static final ContextReferenceActivator CONTEXT_REF_ACTIVATOR = ContextReferenceActivator.INSTANCE;

  private SaveRequestActivator() {}

  public ReactionActivationResult activate(
      final EvalPath evalPath,
      final AppianScriptContext context,
      final Object saveInto,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    // Paired with endMethod in the finally block, so tracking closes on every path, including
    // thrown ones.
    FeatureContext.beginMethod(SaveRequestActivator.class, "activate");
    try {
      try {
        // Input that is neither a Value nor a Tree leaves both null, and doActivate then returns
        // an untriggered result.
        final Value save = saveInto instanceof Value ? (Value) saveInto : null;
        final Tree saveValueTree = saveInto instanceof Tree ? (Tree) saveInto : null;
        final boolean isTopLevelReaction = !currentSaveRequestNotNull;
        ReactionActivationResult reactionActivationResult = doActivate(evalPath, context, save, saveValueTree, isTopLevelReaction, localSideEffectListener, saveRequest);
        // Marked handled only at top level and only after activation succeeds; nested calls leave
        // this to the outermost call.
        if (isTopLevelReaction) {
          saveRequest.handled(context, localSideEffectListener);
        }
        return reactionActivationResult;
      } catch (final SaveOperatorRuntimeException e) {
        // Rethrown unchanged so it is not wrapped twice.
        throw e;
      } catch (final Exception e) {
        throw SaveOperatorRuntimeException.createSaveOperatorException(e, evalPath);
      }
    } finally {
      FeatureContext.endMethod();
    }
  }

  private ReactionActivationResult doActivate(
      final EvalPath evalPath,
      final AppianScriptContext context,
      Value reaction,
      final Tree saveValueTree,
      final boolean isTopLevelReaction,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) throws ScriptException {
    // The tree path runs only at top level; a Tree passed to a nested call is ignored.
    if (isTopLevelReaction && saveValueTree != null) {
      // Recomputed from whether saveRequest exists, not from the caller's flag, which is always
      // false here.
      boolean currentSaveRequestNotNull = saveRequest != null;
      final Value reactionValue;
      if (saveValueTree instanceof SaveTree) {
        reactionValue = ((SaveTree) saveValueTree).evalSaveValue(currentSaveRequestNotNull, localSideEffectListener, saveRequest);
      } else {
        reactionValue = saveValueTree.eval(
            evalPath.setCurrentSaveRequestNotNull(currentSaveRequestNotNull).localSideEffectListener(localSideEffectListener),
            context);
      }
      ReactionActivationResult activationResult = ReactionTree.activateReactionTreeValue(context, reactionValue, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
      if (activationResult.isTriggered()) {
        return new ReactionActivationResult(activationResult.getValue(), activationResult.isTriggered());
      }
      if (reactionValue != null) {
        final Type activatedValueType = reactionValue.getType();
        // An untriggered result must be an lvalue or an effectively empty list: a number throws,
        // while an empty list passes.
        if (!activatedValueType.isLValueType() && !isEffectivelyEmptySaveList(reactionValue)) {
          throw SaveOperatorRuntimeException.createSaveOperatorException(reactionValue, evalPath);
        }
        // A context reference produced by the tree is adopted only when no Value was given, and is
        // then activated below.
        if (reaction == null && activatedValueType.isLValueContextReferenceType()) {
          reaction = reactionValue;
        }
      }
    }

    if (reaction == null) {
      return new ReactionActivationResult(false);
    }

    final Value yieldedValue;
    if (reaction.getType().isLValueContextReferenceType()) {
      yieldedValue = CONTEXT_REF_ACTIVATOR.activateContextReference(evalPath, context, reaction, saveRequest, !isTopLevelReaction, localSideEffectListener, saveRequest);
      return new ReactionActivationResult(yieldedValue, true);
    } else if (reaction.getType().isLValueType()) {
      // Other lvalues are returned as is, untriggered.
      return new ReactionActivationResult(reaction, false);
    }
    // any other non-null value is not a valid reaction
    else if (!reaction.isNull()) {
      throw SaveOperatorRuntimeException.createSaveOperatorException(reaction, evalPath);
    }
    else {
      // Reached only for a null value, which is returned untriggered.
      return new ReactionActivationResult(reaction, false);
    }
  }

  /**
   * Checks whether the value is null or a list, possibly of nested lists, that holds no elements once condensed.
   *
   * @param value the value to check
   * @return boolean
   */
  static boolean isEffectivelyEmptySaveList(final Value value) {
    if (Value.isNull(value)) {
      return true;
    }

    boolean allElementsAreLists = true;
    Value evaluatedValue = value;
    // Unwraps one list level per pass while every element is a list or null: a null array returns
    // false, and an empty array returns true; otherwise the condensed value's emptiness decides.
    while (allElementsAreLists && Type.LIST_OF_VARIANT.equals(evaluatedValue.getType())) {
      final Value[] list = (Value[]) evaluatedValue.getValue();
      if (list == null) {
        return false;
      }
      if (list.length == 0) {
        return true;
      }
      allElementsAreLists = areAllElementsLists(list);
      evaluatedValue = Condense.condenseList(list, null);
    }
    return Value.isEmptyList(evaluatedValue);
  }

  /**
   * Checks if all elements in a Variant[] are null OR lists
   */
  private static boolean areAllElementsLists(final Value[] value) {
    for (final Value item: value) {
      if (item != null) {
        // Items are unwrapped to their runtime value before the check; null items and null runtime
        // values count as lists.
        final Value unwrappedItem = item.getRuntimeValue();
        if (unwrappedItem != null && !unwrappedItem.getType().isListType()) {
          return false;
        }
      }
    }
    return true;
  }
}
