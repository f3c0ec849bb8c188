/*
 * Wraps the right-hand tree of a save so that it is evaluated only while a save runs and then
 * turned into an activation result. activate calls evalSaveValue, which builds an effective path
 * and context through getEffectiveContext, recasts the tree and hands it to evalWithSaveValue. The
 * result is either activated as a nested reaction tree or passed to SaveRequestActivator. Two memo
 * slots, one for the plain evaluation and one for the evaluation with an assigned value, fill only
 * after a subclass calls enableMemoization. Copies share the context, path and cache flag but
 * start with empty memos.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.vector.Flatten;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.util.PortablePreconditions;

/**
 * A SaveTree represents the right-hand side of a Save expression.
 *
 * SaveTree cannot be deferred; it is only evaluated while performing a save.
 */
public class SaveTree extends ReactionTree implements InformsClearObjectCache {
  /**
   * Package-private so SaveTreeFromSaveOperator can resolve and apply functions against this same
   * context.
   */
  final AppianScriptContext context;
  private final EvalPath evalPath;
  private final boolean clearObjectCache;

  /**
   * Memo for the evaluation without an assigned value; null means not yet computed, so a null
   * result is never cached and is recomputed on each call.
   */
  private Value memoizedEvalValue;
  /**
   * Memo for the evaluation with an assigned value; it holds the first non-null result and returns
   * it on later calls whatever assigned value they pass.
   */
  private Value memoizedEvalWithSaveValue;
  private boolean memoizationEnabled;

  public SaveTree(EvalPath evalPath,
                  AppianScriptContext context,
                  Tree tree,
                  Type outputType) {
    // The cache-clearing flag is derived from the wrapped tree itself.
    this(evalPath, context, tree, outputType, InformsClearObjectCache.shouldClearCacheForTree(tree));
  }

  public SaveTree(EvalPath evalPath,
                  AppianScriptContext context,
                  Tree tree,
                  Type outputType,
                  boolean clearObjectCache) {
    super(evalPath, context, null, outputType, tree);
    // The path is kept here as well as passed to the superclass, and evaluation cannot proceed
    // without it, so null fails at construction.
    this.evalPath = PortablePreconditions.checkNotNull(evalPath, "SaveTree evalPath may not be null");
    this.context = PortablePreconditions.checkNotNull(context, "SaveTree context may not be null");
    this.clearObjectCache = clearObjectCache;
  }

  protected SaveTree(SaveTree copy, Type castType) {
    super(copy, castType);
    context = copy.context;
    evalPath = copy.evalPath;
    clearObjectCache = copy.clearObjectCache;

    // Copies inherit the flag but not the memoized results, so a copy evaluates with its own cast
    // type.
    memoizedEvalValue = null;
    memoizedEvalWithSaveValue = null;
    memoizationEnabled = copy.memoizationEnabled;
  }

  protected SaveTree(SaveTree copy, Tree[] body) {
    super(copy, body);
    context = copy.context;
    evalPath = copy.evalPath;
    clearObjectCache = copy.clearObjectCache;

    memoizedEvalValue = null;
    memoizedEvalWithSaveValue = null;
    memoizationEnabled = copy.memoizationEnabled;
  }

  @Override
  public SaveTree withChildren(Tree[] body) {
    return new SaveTree(this, body);
  }

  @Override
  public SaveTree withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids a copy that would discard the memoized
    // values.
    if (sameCastType(castType)) {
      return this;
    }
    return new SaveTree(this, castType);
  }

  @Override
  protected SaveTree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getClearObjectCache() {
    return clearObjectCache;
  }

  public String toEncryptedSave() {
    // Encrypts the original path and context, not the effective ones built during evaluation.
    return SaveEncryption.prepareSaveForClient(evalPath, context);
  }

  @Override
  public final ReactionActivationResult activate(boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) throws ScriptException {
    Value reaction = evalSaveValue(currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    // A value that is itself an lvalue reaction tree is activated recursively with this tree's
    // context instead of going through the save-request activator.
    if (reaction.getType().isLValueReactionTreeType()) {
      return activateReactionTreeValue(context, reaction, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }

    // Other values are activated by SaveRequestActivator using this tree's original path and
    // context.
    ReactionActivationResult activatedSaveRequest = SaveRequestActivator.ACTIVATOR.activate(
      evalPath,
      context,
      reaction,
      currentSaveRequestNotNull,
      localSideEffectListener,
      saveRequest);

    Value activatedSaveRequestValue = activatedSaveRequest.getValue();
    // Activation must end in a concrete value, so a reaction tree here is rejected with an
    // IllegalStateException naming the value's class.
    if (activatedSaveRequestValue.getType().isLValueReactionTreeType()) {
      throw new IllegalStateException("A " + activatedSaveRequestValue.getClass().getSimpleName() + " should not be the result of activation");
    }

    return activatedSaveRequest;
  }

  /**
   * Enables memoization of the evaluated save values for subclasses.
   */
  protected final void enableMemoization() {
    // The flag is never cleared in this class, and copies inherit it.
    this.memoizationEnabled = true;
  }

  /**
   * Evaluates the save value without an assigned value, reusing the memoized result when memoization is enabled.
   */
  @Override
  protected Value evalSaveValue(boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) throws ScriptException {
    if (!memoizationEnabled) {
      // Passing dereference false keeps the lvalue and lets variant results be flattened.
      return evalSaveValue(null, false, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    } else {
      if (memoizedEvalValue == null) {
        memoizedEvalValue = evalSaveValue(null, false, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
      }
      return memoizedEvalValue;
    }
  }

  /**
   * Evaluation with an assigned value always dereferences its result, so no flattening happens on
   * this path.
   */
  public final Value evalSaveValue(Value assignValue, boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) throws ScriptException {
    if (!memoizationEnabled) {
      return evalSaveValue(assignValue, true, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    } else {
      if (memoizedEvalWithSaveValue == null) {
        memoizedEvalWithSaveValue = evalSaveValue(assignValue, true, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
      }
      return memoizedEvalWithSaveValue;
    }
  }

  private Value evalSaveValue(Value assignValue, boolean dereference, boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) throws ScriptException {
    // A null assigned value selects the save-as-chain path; a non-null one selects a context built
    // around that value.
    EffectiveContext eContext = getEffectiveContext(assignValue, evalPath);
    EvalPath effectiveEvalPath = eContext.getEvalPath()
      .setCurrentSaveRequestNotNull(currentSaveRequestNotNull)
      .localSideEffectListener(localSideEffectListener)
      .saveRequest(saveRequest);
    AppianScriptContext effectiveContext = eContext.getAppianScriptContext();

    // The tree is recast to this node's cast type, so copies made by withCastType evaluate with
    // their own cast.
    Tree tree = getTree().withCastType(getCastType());
    Value saveValue = evalWithSaveValue(effectiveEvalPath, effectiveContext, tree, assignValue);
    // A null result passes straight through, neither dereferenced nor flattened, and it is not
    // memoized by the callers.
    if (saveValue == null) {
      return null;
    }
    // need to dereference, to throw out the SaveValue lvalue
    if (dereference) {
      return saveValue.dereference();
    }
    // normalizing with flatten
    if (saveValue.getType().isVariantOrListOfVariant()) {
      return Flatten.flatten(effectiveContext, saveValue);
    }
    return saveValue;
  }

  EffectiveContext getEffectiveContext(Value saveValue, EvalPath evalPath) {
    // Without an assigned value the context stays and the path becomes
    // listOfSaveAsChainTrees(false); with one, createSaveContext wraps the value and the given
    // path stays.
    if (saveValue == null) {
      return new EffectiveContext(context, evalPath.listOfSaveAsChainTrees(false));
    }
    return new EffectiveContext(createSaveContext(context, saveValue), evalPath);
  }

  Value evalWithSaveValue(EvalPath evalPath, AppianScriptContext effectiveContext, Tree tree, Value assignValue) throws ScriptException {
    // The base version ignores assignValue, which reaches the tree only through the context from
    // getEffectiveContext, and it forces single-threaded evaluation.
    return tree.eval(evalPath.singleThreaded(), effectiveContext);
  }

  @Override
  public ReactionTree copyWithSaveValue(Value assignValue) {
    throw new UnsupportedOperationException("copyWithSaveValue should not be called on SaveTree");
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Prints only the wrapped tree, so the text shows just the right-hand expression.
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
