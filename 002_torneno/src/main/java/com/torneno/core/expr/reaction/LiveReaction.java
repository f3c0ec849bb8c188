package com.torneno.core.expr.reaction;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Objects;

import java.util.Arrays;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This type of reaction is triggered when the input variable is set,
 * e.g. with a save. A reaction has an input and an output.
 *
 * In some ways this is similar to a read only context reference, because
 * we can not load from it. Reactions can only be "triggered", which sets their
 * input.
 *
 */
final class LiveReaction extends WriteOnlyContextReference {

  /**
   * The reaction tree to activate with the saved value,
   * or null if it saves to another reaction
   */
  private final ReactionTree toTree;

  /**
   * For a reaction, none, one, or more things need to be saved to trigger it.
   */
  private final SaveTree[] fromTrees;

  /**
   * If the save should go via a reference, we store it here.
   * If the save should go directly to a reaction, then
   * this variable is null.
   */
  private final LiveReaction toContextRef;

  /**
   * Targets a reaction tree directly; the context comes from that tree.
   */
  protected LiveReaction(
      ReactionTree toTree,
      SaveTree[] fromTrees) {

    super(fromTrees, toTree.getAppianScriptContext());
    this.toTree = toTree;
    this.fromTrees = copy(fromTrees);
    this.toContextRef = null;
  }

  /**
   * Chains to another LiveReaction; the context comes from that reaction.
   */
  protected LiveReaction(
      LiveReaction toContextRef,
      SaveTree[] fromTrees) {

    super(fromTrees, toContextRef.getContext());
    this.toTree = null;
    this.fromTrees = copy(fromTrees);
    this.toContextRef = toContextRef;
  }

  @Override
  protected final void applySideEffect(Value reactionInput) throws ScriptException {
    if (toTree != null) {
      toTree.copyWithSaveValue(reactionInput).activate();
    } else {
      toContextRef.setValue(reactionInput);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(String.valueOf(toTree != null ? toTree : toContextRef));
    for (ReactionTree v : this.fromTrees) {
      sb.append(" << ").append(v);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object other) {
    // toTree, toContextRef and fromTrees are all compared.
    if (!(other instanceof LiveReaction)) {
      return false;
    }
    LiveReaction otherLiveReaction = (LiveReaction) other;
    return Objects.equal(toTree, otherLiveReaction.toTree)
        && Objects.equal(toContextRef, otherLiveReaction.toContextRef)
        && Arrays.equals(fromTrees, otherLiveReaction.fromTrees);
  }

  @Override
  public int hashCode() {
    HashCodeBuilder hashCode = new HashCodeBuilder();
    // HashCodeBuilder hashes the array element by element, which matches the Arrays.equals in
    // equals.
    hashCode.append(toTree);
    hashCode.append(fromTrees);
    return hashCode.toHashCode();
  }

}
