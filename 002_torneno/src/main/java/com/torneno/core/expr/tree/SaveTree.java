/*
 * Wraps one expression tree together with the eval path and context captured when it was built, so
 * that a save can be evaluated later, optionally with a save value bound. Evaluating sets the
 * wrapped tree's output type to this tree's output type for the duration of the call and then
 * restores it. The static processSaveTreeInSaveValue methods accept a value holding one SaveTree
 * or an array of them. They evaluate each tree, pass the result to
 * SaveOperator.processSaveRequest, and recurse into any save trees that the request returns.
 * combine chains this tree with further trees under a new SaveOperator.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseId;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.signal.LiftedTree;
import com.google.common.base.Preconditions;

import javax.script.ScriptException;

public class SaveTree extends Tree implements InformsClearObjectCache {

    /**
     * The context, path and cache flag are fixed at construction; evaluation uses these rather
     * than the path or context passed to most of the methods below.
     */
    final AppianScriptContext context;
    final EvalPath evalPath;
    final boolean clearObjectCache;

  /**
   * Uses the wrapped tree's own flag when it has one; any other tree defaults to true, so clearing
   * the object cache is the default.
   */
  protected static boolean clearCacheForTree(Tree tree) {
    if (tree instanceof InformsClearObjectCache) {
      final InformsClearObjectCache informsClearObjectCache = (InformsClearObjectCache) tree;
      return informsClearObjectCache.getClearObjectCache();
    }
    return true;
  };

    public SaveTree(EvalPath evalPath, Tree tree, Type outputType, AppianScriptContext context) {
        // The cache flag is inherited from the wrapped tree; for example, a plain tree yields
        // true.
        this(evalPath, tree, outputType, context, clearCacheForTree(tree));
    }

    public SaveTree(EvalPath evalPath, Tree tree, Type outputType, AppianScriptContext context, boolean clearObjectCache) {
        // The body holds only the wrapped tree, and getTree reads it from index 0.
        super(null, tree);
        this.evalPath = Preconditions.checkNotNull(evalPath, "SaveTree evalPath may not be null");
        this.context = Preconditions.checkNotNull(context, "SaveTree context may not be null");
        // Lifted trees are rejected here, and lift on this class throws, so a SaveTree never takes
        // part in lifting.
        Preconditions.checkArgument(!(tree instanceof LiftedTree), "Must provide a non-lifted tree");
        setOutputType(outputType);
        this.clearObjectCache = clearObjectCache;
    }

  @Override
  public boolean getClearObjectCache() {
    return clearObjectCache;
  }

  @Override
    public AppianScriptContext getAppianScriptContext() {
        return this.context;
    }

    /**
     * Processes the save tree or list of save trees held in saveValue with the given new value.
     * Returns whether any save was triggered.
     */
    static boolean processSaveTreeInSaveValue(EvalPath evalPath, Value saveValue, Value newValue)
                    throws ScriptException {
        // A missing save value means that nothing was saved.
        if (saveValue == null) return false;
        boolean triggered = false;
        Type saveValueType = saveValue.getType();

        if (Type.LIST_OF_SAVE_TREE.equals(saveValueType)) {
            Object[] listOfSaveTree = (Object[]) saveValue.getValue();
            if (listOfSaveTree != null) {
                for (int i = 0, length = listOfSaveTree.length; i < length; i++) {
                    SaveTree saveTreeValue = (SaveTree) listOfSaveTree[i];
                    if(saveTreeValue != null) {
                        // The compound or-assignment evaluates every non-null element even after
                        // an earlier one has triggered, so all saves in the list run.
                        triggered |= saveTreeValue.process(evalPath, newValue);
                    }
                }
            }
        }

        if (Type.SAVE_TREE.equals(saveValueType)) {
            SaveTree saveTreeValue = (SaveTree) saveValue.getValue();
            if(saveTreeValue != null) {
                triggered |= saveTreeValue.process(evalPath, newValue);
            }
        }
        return triggered;
    }

    /**
     * The path argument is unused; the stored path is what reaches the save request.
     */
    private boolean process(EvalPath ignore, Value newValue) throws ScriptException {
        // The new value is bound as the save value, and the result is left undereferenced for the
        // save request.
        Value save = evalWithSaveValue(ignore, newValue, false);
        SaveOperator.ProcessedSaveRequest processedSaveRequest =
                        SaveOperator.processSaveRequest(evalPath, this.context, null, save);
        // The processed request may carry further save trees. These go through the overload that
        // takes a context, so nested saves can clear this tree's context cache.
        boolean triggered = processSaveTreeInSaveValue(evalPath, this.context, processedSaveRequest.getValue(), null);
        return processedSaveRequest.isTriggered() || triggered;
    }

    /**
     * Processes the save tree or list of save trees held in saveValue and clears the object cache
     * of the context when a triggered save tree requires it. Returns whether any save was triggered.
     */
    static boolean processSaveTreeInSaveValue(
            EvalPath evalPath, AppianScriptContext context, Value saveValue, ParseId parseId)
            throws ScriptException {

        if (saveValue == null) return false;
        boolean triggered = false;
        boolean clearObjectCache = false;
        Type saveValueType = saveValue.getType();

        if (Type.LIST_OF_SAVE_TREE.equals(saveValueType)) {
            Object[] listOfSaveTree = (Object[]) saveValue.getValue();
            if (listOfSaveTree != null) {
                for (int i = 0, length = listOfSaveTree.length; i < length; i++) {
                    SaveTree saveTreeValue = (SaveTree) listOfSaveTree[i];
                    if(saveTreeValue != null) {
                      // The path argument is passed through, but process evaluates with the tree's
                      // stored path.
                      boolean trigger = saveTreeValue.process(evalPath, parseId);
                      if (trigger) {
                        // Only triggered trees contribute their flag. For example, if the first
                        // tree triggers with the flag false and the second does not trigger with
                        // the flag true, no cache is cleared.
                        clearObjectCache |= saveTreeValue.getClearObjectCache();
                      }
                      triggered |= trigger;
                    }
                }
            }
        }

        if (Type.SAVE_TREE.equals(saveValueType)) {
            SaveTree saveTreeValue = (SaveTree) saveValue.getValue();
            if(saveTreeValue != null) {
              boolean trigger = saveTreeValue.process(evalPath, parseId);
              if (trigger) {
                clearObjectCache |= saveTreeValue.getClearObjectCache();
              }
              triggered |= trigger;
            }
        }
        // The cache is cleared at most once, after all trees have been processed, and never when
        // nothing triggered.
        if (triggered && clearObjectCache) {
          context.clearObjectCache();
        }
        return triggered;
    }

    private boolean process(EvalPath ignore, ParseId parseId) throws ScriptException {
        // Evaluates with the stored path and context; no new value is bound on this route.
        Value save = eval(evalPath, context);
        SaveOperator.ProcessedSaveRequest processedSaveRequest =
                        SaveOperator.processSaveRequest(evalPath, this.context, parseId, save);
        boolean triggered = processSaveTreeInSaveValue(evalPath, this.context, processedSaveRequest.getValue(), parseId);
        return processedSaveRequest.isTriggered() || triggered;
    }

    SaveTree combine(EvalPath evalPath, SaveOperator source, Tree[] fromTrees, AppianScriptContext context) {
        SaveTree[] fromSaveTrees = new SaveTree[fromTrees.length];
        for (int i = 0; i < fromSaveTrees.length; i++) {
            Tree tree = fromTrees[i];
            // Trees that are already SaveTrees are kept as they are. Other trees are wrapped with
            // no output type and with this tree's cache flag, using the operator-specific subclass
            // when the source is a save operator.
            SaveTree from = tree instanceof SaveTree
                     ? (SaveTree) tree
                     : source.isSaveOperator()
                        ? new SaveTreeFromSaveOperator(evalPath, tree, null, context, this.clearObjectCache)
                        : new SaveTree(evalPath, tree, null, context, this.clearObjectCache);
            fromSaveTrees[i] = from;
        }
        // The new operator's body is this tree followed by the converted trees, in their given
        // order.
        SaveOperator saveOperator = new SaveOperator(source.getSource(), combineTree(this, fromSaveTrees));
        // The result uses this tree's context, not the context argument, which only goes to the
        // wrapped trees.
        return new SaveTree(evalPath, saveOperator, Type.SAVE, this.context, this.clearObjectCache);
    }

    private static SaveTree[] combineTree(SaveTree init, SaveTree... body) {
        // For example, two body trees give an array of three: init first, then the body trees in
        // order.
        SaveTree[] combine = new SaveTree[body.length + 1];
        combine[0] = init;
        System.arraycopy(body, 0, combine, 1, body.length);
        return combine;
    }

    @Override
    public final Value eval0(EvalPath evalPath, AppianScriptContext ignore) throws ScriptException {
        // The context argument is ignored. No save value is bound and the result is not
        // dereferenced.
        return evalWithSaveValue(evalPath, null, false);
    }

    public final Value evalWithSaveValue(EvalPath evalPath, Value assignValue) throws ScriptException {
        // The public route binds the given value and dereferences the result.
        return evalWithSaveValue(evalPath, assignValue, true);
    }

    private final Value evalWithSaveValue(EvalPath ignore, Value assignValue, boolean dereference) throws ScriptException {
        AppianScriptContext effectiveContext = getEffectiveContext(context, assignValue);

        Tree tree = getTree();
        Type existingOutputType = tree.getOutputType();
        try {
            // The swap is undone in the finally block, so the wrapped tree keeps its own output
            // type after evaluation, even when evaluation throws.
            tree.setOutputType(getOutputType());
            Value saveValue = evalWithSaveValue(evalPath, tree, assignValue, effectiveContext);
            // Dereferencing happens only when asked for and only on a non-null result, against the
            // same effective context.
            return saveValue != null && dereference ? saveValue.dereference(evalPath, effectiveContext) : saveValue;
        } finally {
            tree.setOutputType(existingOutputType);
        }
    }

    /** Evaluate tree with the (possibly null) save value already bound */
    Value evalWithSaveValue(EvalPath evalPath, Tree tree, Value assignValue, AppianScriptContext effectiveContext) throws ScriptException {
        return tree.eval(evalPath, effectiveContext);
    }

    AppianScriptContext getEffectiveContext(AppianScriptContext saveTreeContext, Value saveValue) {
        // Without a save value, the tree's own context is used unchanged. Otherwise a child
        // context is built that binds the value under Save.SAVE_VALUE, with the tree's context as
        // its parent.
        if (saveValue == null) return saveTreeContext;
        AppianBindings bindings = new AppianBindings();
        bindings.put(Save.SAVE_VALUE, saveValue);
        return AppianScriptContextBuilder.init().bindings(bindings).parent(saveTreeContext).build();
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        // A SaveTree must evaluate its wrapped tree itself, so evaluation from already-evaluated
        // parameters is refused.
        throw new ParseTreeException("Cannot evaluate with pre-evaluated parameters");
    }

    private Tree getTree() {
        return getBody()[0];
    }

    @Override
    public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
        // Text and tokens come from the wrapped tree, so the wrapper renders as the expression it
        // holds.
        return getTree().appendBodyString(sb, includeComments);
    }
    @Override
    public void appendBodyTokens(TokenList tl, Tree[] body) {
        getTree().appendBodyTokens(tl, body);
    }
    
    @Override
    protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
      throw new UnsupportedOperationException("This method should never be called on " + this.getClass().getSimpleName());
    }
}
