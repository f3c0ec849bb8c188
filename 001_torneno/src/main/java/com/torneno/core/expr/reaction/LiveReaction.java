package com.torneno.core.expr.reaction;

import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.Arrays;
import java.util.Objects;

/**
 * A variation of {@link LiveSave} that wraps a {@link ReactionTree}. However, when
 * activated, the injected {@link Value} argument will be substituted in place of any
 * references to the reaction context.
 */
final class LiveReaction extends WriteOnlyContextReference {

  // present when writing to an associated reaction tree
  private final ReactionTree toTree;
  /**
   * Always set. Exactly one of toTree and toContextRef is non-null, depending on the constructor
   * used.
   */
  private final SaveTree[] fromTrees;
  // present when writing to another live reaction context reference
  private final LiveReaction toContextRef;

  protected LiveReaction(ReactionTree toTree, SaveTree[] fromTrees) {
    // Takes its context from the target reaction tree.
    super(fromTrees, toTree.getAppianScriptContext());
    this.toTree = toTree;
    this.fromTrees = copy(fromTrees);
    this.toContextRef = null;
  }

  protected LiveReaction(LiveReaction toContextRef, SaveTree[] fromTrees) {
    // Takes its context from the target context reference.
    super(fromTrees, toContextRef.getContext());
    toTree = null;
    this.fromTrees = copy(fromTrees);
    this.toContextRef = toContextRef;
  }

  /**
   * Applies the side effect. This method should <strong>not</strong> be called directly.
   * <p>
   * This implementation will either re-evaluate a previously evaluated reaction tree
   * by substituting the provided context reference value, or alter a previously
   * injected context value by re-setting it.
   * </p>
   *
   * @param reactionInput value injected by this context reference
   * @throws ScriptException when evaluating the reaction encounters an exception
   */
  @Override
  protected final void applySideEffect(Value reactionInput, boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) throws ScriptException {
    // With a target tree, the value is substituted into a copy of the tree made by
    // copyWithSaveValue, and that copy is activated. Otherwise the value is set on the target
    // reference.
    if (toTree != null) {
      // substitute value for the reaction context reference and activate reaction
      toTree.copyWithSaveValue(reactionInput).activate(currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }
    // override of existing context reference set operation
    else {
      toContextRef.setValue(reactionInput, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(String.valueOf(toTree != null ? toTree : toContextRef));
    for (ReactionTree v : fromTrees) {
      sb.append(" << ").append(v);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof LiveReaction)) {
      return false;
    }
    LiveReaction otherLiveReaction = (LiveReaction) other;
    // Compares toTree, toContextRef and fromTrees; toContextRef takes no part in hashing.
    return Objects.equals(this.toTree, otherLiveReaction.toTree) && Objects.equals(this.toContextRef, otherLiveReaction.toContextRef)
        && Arrays.equals(this.fromTrees, otherLiveReaction.fromTrees);
  }

  @Override
  public int hashCode() {
    // Hashes two of the fields that equals compares.
    PortableHashCodeBuilder hashCode = new PortableHashCodeBuilder();
    hashCode.append(toTree);
    hashCode.append(fromTrees);
    return hashCode.hashCode();
  }

}
