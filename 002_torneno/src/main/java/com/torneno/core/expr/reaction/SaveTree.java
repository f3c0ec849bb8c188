/*
 * Evaluates a wrapped expression tree as the target or value of a save, under this reaction tree's
 * cast type. It uses either the plain context or a save context built from an assigned value.
 * activate evaluates without an assigned value, then either activates a reaction-tree result
 * directly or hands the result to SaveRequestActivator. Once enableMemoization has been called,
 * the first result of each evalSaveValue variant is cached and returned on later calls.
 */
package com.torneno.core.expr.reaction;

import com.appian.core.base.Assume;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.google.common.base.Preconditions;

/**
 * A type of ReactionTree that will not store a value when bound
 * since any value we would want to store will be recalculated upon evaluation.
 */
public class SaveTree extends ReactionTree implements InformsClearObjectCache {

  /**
   * The context this tree is evaluated in.
   */
  final AppianScriptContext context;

  /**
   * Used for evaluating the tree, for the client-side encrypted save string and for activation.
   */
  private final EvalPath evalPath;

  private final boolean clearObjectCache;

  /**
   * Cache for the no-argument evalSaveValue. A null result is not cached and is recomputed on the
   * next call.
   */
  private Value memoizedEvalValue;

  /**
   * Cache for evalSaveValue(Value): once set, later calls return it whatever assignValue they
   * pass.
   */
  private Value memoizedEvalWithSaveValue;

  /**
   * Off by default; enableMemoization turns it on and nothing here turns it off.
   */
  private boolean memoizationEnabled;

  public SaveTree(EvalPath evalPath, AppianScriptContext context, Tree tree, Type outputType) {
    this(evalPath, context, tree, outputType, InformsClearObjectCache.shouldClearCacheForTree(tree));

  }

  public SaveTree(EvalPath evalPath, AppianScriptContext context, Tree tree, Type outputType,
      boolean clearObjectCache) {
    super(evalPath, context, null /* parent */, tree);
    this.evalPath = Preconditions.checkNotNull(evalPath, "SaveTree evalPath may not be null");
    this.context = Preconditions.checkNotNull(context, "SaveTree context may not be null");
    Preconditions.checkArgument(!(tree instanceof LiftedTree), "Must provide a non-lifted tree");
    // Kept on this tree and pushed onto the wrapped tree only for the duration of each evaluation.
    setCastType(outputType);
    this.clearObjectCache = clearObjectCache;
  }

  @Override
  protected SaveTree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      // This tree is bound to a fixed evalPath and context and cannot be deferred to another
      // lexical scope.
      throw new UnsupportedOperationException();
  }

  @Override
  public boolean getClearObjectCache() {
    return clearObjectCache;
  }

  public String toEncryptedSave() {
    return SaveEncryption.prepareSaveForClient(evalPath, context.getParseContext());
  }

  @Override
  public final ReactionActivationResult activate() throws ScriptException {
    // Evaluated without an assigned value and without dereferencing. A reaction-tree result is
    // activated directly; anything else goes through the activator's type checks.
    Value reaction = evalSaveValue();
    if (reaction.getType().isLValueReactionTreeType()) {
      return activateReactionTreeValue(context, reaction);
    }

    ReactionActivationResult activatedSaveRequest = SaveRequestActivator.ACTIVATOR.activate(evalPath, context, reaction);
    Value activatedSaveRequestValue = activatedSaveRequest.getValue();
    // Activation is expected to unwrap reaction trees, so a reaction-tree value here means
    // activation did not complete.
    Assume.that(!activatedSaveRequestValue.getType().isLValueReactionTreeType(),
      "A %s should not be the result of activation", activatedSaveRequestValue.getClass().getSimpleName());
    return activatedSaveRequest;
  }

  protected final void enableMemoization() {
    this.memoizationEnabled = true;
  }

  @Override
  protected Value evalSaveValue() throws ScriptException {
    if (!memoizationEnabled) {
      return evalSaveValue((Value) null, false);
    }
    if (memoizedEvalValue == null) {
      memoizedEvalValue = evalSaveValue((Value) null, false);
    }
    return memoizedEvalValue;
  }

  /**
   * Useful when you need to dereference the result of the evaluation.
   * Useful when you need to evaluate with a save value.
   * @see #evalSaveValue(Value, boolean)
   */
  public final Value evalSaveValue(Value assignValue) throws ScriptException {
    if (!memoizationEnabled) {
      return evalSaveValue(assignValue, true);
    }
    if (memoizedEvalWithSaveValue == null) {
      memoizedEvalWithSaveValue = evalSaveValue(assignValue, true);
    }
    return memoizedEvalWithSaveValue;
  }


  private Value evalSaveValue(Value assignValue, boolean dereference) throws ScriptException {
    // getEffectiveContext may clear the chain-tree flag, so its current value is captured and
    // restored in the finally block.
    boolean insideOfChain = context.shouldListOfSaveBeChainTrees();
    AppianScriptContext effectiveContext = getEffectiveContext(assignValue);
    Tree tree = getTree();
    Type existingOutputType = tree.getCastType();
    try {
      // The wrapped tree's own cast type is swapped out for this tree's and restored afterwards,
      // even if evaluation throws.
      tree.setCastType(getCastType());
      Value saveValue = evalWithSaveValue(evalPath, effectiveContext, tree, assignValue);
      // Only the overload with an assigned value dereferences; the no-argument path returns
      // references as they are so activate can act on them.
      return saveValue != null && dereference ? saveValue.dereference() : saveValue;
    } finally {
      tree.setCastType(existingOutputType);
      context.setListOfSaveAsChainTrees(insideOfChain);
    }
  }

  /**
   * Subclass hook. This default ignores assignValue, because the save context built in
   * getEffectiveContext already supplies it.
   */
  Value evalWithSaveValue(EvalPath evalPath, AppianScriptContext effectiveContext, Tree tree, Value assignValue) throws ScriptException {
    return tree.eval(evalPath, effectiveContext);
  }

  /**
   * Generates an effective context for evaluating the tree.
   * Returns the plain context when the saveValue is nil, otherwise a save context for the saveValue.
   * @param saveValue may be nil
   */
  AppianScriptContext getEffectiveContext(Value saveValue) {
    if (saveValue == null) {
      // nil is not a save reference, so saves should not be treated as chain trees
      context.setListOfSaveAsChainTrees(false);
      return context;
    }
    // A non-null value is exposed to the tree through a dedicated save context rather than the
    // shared one.
    return createSaveContext(context, saveValue);
  }

  @Override
  public ReactionTree copyWithSaveValue(Value assignValue) {
    // The save value is supplied per evaluation through evalSaveValue(Value) instead of by copying
    // the tree.
    throw new UnsupportedOperationException("copyWithSaveValue should not be called on SaveTree");
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return getTree().appendBodyString(sb, includeComments);
  }

  @Override
  protected StringBuilder appendReactionName(StringBuilder sb) {
    throw new UnsupportedOperationException("appendReactionName should never be called on SaveTree");
  }
  @Override
  protected AppianScriptContext getAppianScriptContext() {
    return context;
  }
}
