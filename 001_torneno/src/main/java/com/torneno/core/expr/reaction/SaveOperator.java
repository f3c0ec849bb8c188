/*
 * Builds and evaluates save expressions, in either the `to << from` operator form or a SAVE(to,
 * ...) call form, where body[0] is the target and every later body tree is a value to save.
 * Outside save mode, evaluation only wraps the whole operator in a SaveTree reaction value. In
 * save mode, evalSaveMode evaluates the target and dispatches on what it yields. Save-tree targets
 * are combined with memoized from-trees. Reaction trees, live reactions and context references are
 * wrapped in LiveReaction or LiveSave references. A null target yields a null SAVE value. Whether
 * saveFunctionTree is set decides how the expression prints and tokenizes, and which SaveTree
 * subclass wraps each source.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class SaveOperator extends Tree implements InformsClearObjectCache {
  /**
   * Thrown when the target evaluates to an array of reaction trees that are not all SaveTrees, a
   * case the SaveTree-array branch cannot take.
   */
  private static final String REACTIONS_SHOULD_BE_UNWRAPPED_INDIVIDUALLY = "Non-Save Reactions should be unwrapped individually and not processed as a list";

  /**
   * Separator placed between body elements when the operator form is printed or tokenized.
   */
  private static final TokenText SOURCE = new TokenText(Lex.Token.LSHIFT.getText());

  /**
   * SaveOperator can be used in two ways
   *
   *   (1) `to << from` The save function is null.
   *   (2) `SAVE(to, {fromStmt1, fromStmt2})` The save function is the SAVE() invocation.
   */
  private final Save saveFunctionTree;


  /**
   * Save operator with default source and the given save function.
   */
  public SaveOperator(final Save saveFunctionTree, final Tree... body) {
    // Although SOURCE is passed here, printing and tokenizing delegate to saveFunctionTree
    // whenever it is non-null, so this separator is not emitted for the SAVE form.
    this(null, null, saveFunctionTree, SOURCE, body);
  }

  public SaveOperator(final TokenText source, final Tree... body) {
    this(null, null, null, source, body);
  }

  private SaveOperator(
      final EvalPath lexicalEvalPath,
      final AppianScriptContext lexicalContext,
      final Save saveFunctionTree,
      final TokenText source,
      final Tree... body) {
    super(lexicalEvalPath, lexicalContext, source, body);
    // Runs after super has already received body, so a null body is rejected only once the base
    // constructor returns.
    PortablePreconditions.checkNotNull(body, "Invalid count of elements : null");
    this.saveFunctionTree = saveFunctionTree;
  }

  protected SaveOperator(final SaveOperator copy, final Type castType) {
    super(copy, castType);
    this.saveFunctionTree = copy.saveFunctionTree;
  }

  private SaveOperator(final SaveOperator copy, final Tree[] body) {
    super(copy, body);
    this.saveFunctionTree = copy.saveFunctionTree;
  }

  @Override
  public SaveOperator withChildren(final Tree[] body) {
    return new SaveOperator(this, body);
  }

  @Override
  public SaveOperator withCastType(final Type castType) {
    // Returns the same instance when the cast is unchanged, avoiding a copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new SaveOperator(this, castType);
  }

  @Override
  protected SaveOperator defer0(
      final EvalPath lexicalEvalPath,
      final AppianScriptContext lexicalContext) {
    // Rebinds the operator to a lexical path and context while keeping the save function, source
    // and body.
    return new SaveOperator(lexicalEvalPath, lexicalContext, saveFunctionTree, source, getBody());
  }

  /**
   * True only for the `<<` form; it selects the error code in evalSaveMode and the
   * SaveTreeFromSaveOperator wrapper in toMemoizedSaveTree.
   */
  public boolean isSaveOperator() {
    return saveFunctionTree == null;
  }

  @Override
  public boolean getClearObjectCache() {
    // The operator form never asks to clear the object cache; the SAVE form defers to its function
    // tree.
    return saveFunctionTree == null ? false : saveFunctionTree.getClearObjectCache();
  }

  @Override
  public StringBuilder appendBodyString(final StringBuilder sb, final boolean includeComments) {
    if (saveFunctionTree != null) {
      return saveFunctionTree.appendBodyString(sb, includeComments);
    }
    // For body [a, b, c] this prints a, source, b, source, c; body[0] is read unconditionally, so
    // the body must not be empty.
    final Tree[] body = getBody();
    sb.append(body[0].toString(includeComments));
    final TokenText source = getSource();
    for (int i = 1; i < body.length; i++) {
      sb.append(source.toString(includeComments));
      sb.append(body[i].toString(includeComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(final TokenCollection tl, final Tree[] body) {
    if (saveFunctionTree != null) {
      saveFunctionTree.appendBodyTokens(tl, body);
      return;
    }
    // Emits tokens in the same layout that appendBodyString uses for text.
    body[0].appendTokens(tl);
    final TokenText source = getSource();
    for (int i = 1; i < body.length; i++) {
      tl.add(source);
      body[i].appendTokens(tl);
    }
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(final TokenCollection tl, final Tree[] body) {
    // Only the first element's leading source tokens are prepended; getAppendedBodyTokens likewise
    // takes only the last element's trailing tokens.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(final TokenCollection tl, final Tree[] body) {
    tl.addAll(body[body.length - 1].getAppendedSourceTokens());
    return tl;
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context) throws ScriptException {
    // Passes the unevaluated body trees rather than values; the Value[] overload of eval always
    // throws.
    return eval(evalPath, context, getBody());
  }

  @Override
  public Value evalWrapped(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) {
    Tree toTree = body[0];
    // A target without a cast type is evaluated as a SAVE
    if (toTree.getCastType() == null) {
      // A target that already has a cast type keeps it.
      toTree = toTree.withCastType(Type.SAVE);
    }

    if (!evalPath.isSaveMode()) {
      // Outside save mode nothing is evaluated; the operator itself is wrapped as a SAVE-typed
      // reaction tree for later activation.
      final SaveTree reactionTree = new SaveTree(evalPath, context, this, Type.SAVE);
      return Type.REACTION_TREE.valueOf(reactionTree);
    }
    try {
      return evalSaveMode(context, body, toTree, evalPath, evalPath.getCurrentSaveRequestNotNull(), evalPath.getLocalSideEffectListener(), evalPath.getSaveRequest());
    } catch (final SaveOperatorRuntimeException e) {
      throw e.inSpan(this);
    } catch (final Exception e) {
      throw SaveOperatorRuntimeException.createSaveOperatorException(e, evalPath).inSpan(this);
    }
  }

  private Value evalSaveMode(final AppianScriptContext context, final Tree[] body, Tree toTree, final EvalPath evalPath, final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener, final SaveRequest saveRequest) throws ScriptException {
    Value to;
    try {
      if (toTree instanceof ReactionTree) {
        // A target that is itself a reaction tree yields its save value from the save-request
        // state instead of being evaluated through evalPath.
        to = ((ReactionTree)toTree).evalSaveValue(currentSaveRequestNotNull, localSideEffectListener, saveRequest);
      } else {
        to = toTree.eval(evalPath, context);
      }
    } catch (InvalidVariableScriptException e) {
      // An unresolved save-value binding in the target gets an error code naming the left side or
      // the first argument, depending on the form; any other invalid variable is rethrown.
      if (Save.SAVE_VALUE.equals(e.getInvalidVariable())) {
        throw new ExpressionRuntimeException(
            (isSaveOperator() ?
                ErrorCode.INVALID_SAVE_BINDING_IN_LEFT_SIDE :
                ErrorCode.INVALID_SAVE_BINDING_IN_FIRST_ARGUMENT), String.valueOf(toTree));
      }
      throw e;
    }

    if (Type.LIST_OF_VARIANT.equals(to.getType())) {
      // Variant lists are condensed before dispatch, so the array checks below test the condensed
      // value.
      to = Condense.condenseList((Value[])to.getValue(), context);
    }

    Object saveToValue = to.getValue();
    // Branch order matters: save trees are tested before the null check, and a mixed ReactionTree
    // array is only reached after isArrayOfSaveTree has rejected it.
    if (saveToValue instanceof SaveTree) {
      return toSaveTree(context, body, evalPath, (SaveTree)saveToValue);
    }
    if (isArrayOfSaveTree(saveToValue)) {
      SaveTree[] toSaveTree = toArrayOfSaveTree(saveToValue);
      return toListOfSaveTree(context, body, evalPath, toSaveTree);
    }
    if (to.isNull()) {
      return Type.SAVE.nullValue();
    }
    if (saveToValue instanceof ReactionTree) {
      ReactionTree reaction = (ReactionTree) saveToValue;
      SaveTree[] from = getMemoizedFromTrees(evalPath, context, body, reaction.getClearObjectCache());
      return toContextReference(reaction, from);
    }
    if (saveToValue instanceof ReactionTree[]) {
      throw new IllegalStateException(REACTIONS_SHOULD_BE_UNWRAPPED_INDIVIDUALLY);
    }

    SaveTree[] from = getMemoizedFromTrees(evalPath, context, body);
    // LiveReaction is tested before ContextReference because a LiveReaction is also a
    // ContextReference and would otherwise be wrapped by LiveSave.
    if (saveToValue instanceof LiveReaction) {
      return toContextReference((LiveReaction) saveToValue, from);
    }
    if (saveToValue instanceof LiveReaction[]) {
      return toListOfContextReference((LiveReaction[]) saveToValue, from);
    }
    if (saveToValue instanceof ContextReference) {
      return toContextReference((ContextReference) saveToValue, from);
    }
    if (saveToValue instanceof ContextReference[]) {
      return toListOfContextReference((ContextReference[]) saveToValue, from);
    }
    // Any other target type is an error that reports the type name.
    throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_LEFT, String.valueOf(to.getType()));
  }

  private SaveTree[] toArrayOfSaveTree(final Object saveToValue) {
    // Callers check isArrayOfSaveTree first; an array whose runtime type is SaveTree[] is reused,
    // otherwise its elements are copied into a new SaveTree[].
    PortablePreconditions.checkArgument(saveToValue instanceof ReactionTree[]);
    if (saveToValue instanceof SaveTree[]) {
      return (SaveTree[]) saveToValue;
    }
    ReactionTree[] input = (ReactionTree[]) saveToValue;
    SaveTree[] result = new SaveTree[input.length];
    System.arraycopy(input, 0, result, 0, input.length);
    return result;
  }

  /**
   * An empty ReactionTree[] returns true, while any null element returns false because null is not
   * an instance of SaveTree.
   */
  private static boolean isArrayOfSaveTree(final Object saveToValue) {
    if (!(saveToValue instanceof ReactionTree[])) {
      return false;
    }
    if (saveToValue instanceof SaveTree[]) {
      return true;
    }
    ReactionTree[] reactions = (ReactionTree[]) saveToValue;
    for (ReactionTree reaction : reactions) {
      if (!(reaction instanceof SaveTree)) {
        return false;
      }
    }
    return true;
  }

  private Value toContextReference(final ReactionTree reactionTree, final SaveTree[] from) {
    ContextReference liveReaction = new LiveReaction(reactionTree, from);
    return Type.CONTEXT_REFERENCE.valueOf(liveReaction);
  }

  private Value toContextReference(final LiveReaction saveValue, final SaveTree[] from) {
    // Builds a new LiveReaction from an existing one plus the from-trees.
    ContextReference liveSave = new LiveReaction(saveValue, from);
    return Type.CONTEXT_REFERENCE.valueOf(liveSave);
  }

  private Value toListOfContextReference(final LiveReaction[] saveValues, final SaveTree[] from) {
    // Each target gets its own LiveReaction, and all of them share the same from array.
    LiveReaction[] liveReactions = new LiveReaction[saveValues.length];
    for (int i = 0; i < liveReactions.length; i++) {
      liveReactions[i] = new LiveReaction(saveValues[i], from);
    }
    return Type.LIST_OF_CONTEXT_REFERENCE.valueOf(liveReactions);
  }

  private Value toContextReference(final ContextReference saveValue, final SaveTree[] from) {
    ContextReference liveSave = LiveSave.newInstance(saveValue, from);
    return Type.CONTEXT_REFERENCE.valueOf(liveSave);
  }

  private Value toListOfContextReference(final ContextReference[] saveValues, final SaveTree[] from) {
    // The result array is typed ContextReference[] because LiveSave.newInstance returns a
    // ContextReference.
    ContextReference[] liveSaves = new ContextReference[saveValues.length];
    for (int i = 0; i < liveSaves.length; i++) {
      liveSaves[i] = LiveSave.newInstance(saveValues[i], from);
    }
    return Type.LIST_OF_CONTEXT_REFERENCE.valueOf(liveSaves);
  }

  private Value toSaveTree(final AppianScriptContext context, final Tree[] body, final EvalPath evalPath, final SaveTree toSaveTree) {
    // The from-trees take the target tree's cache flag before being combined into it.
    SaveTree[] fromReactionTrees = getMemoizedFromTrees(evalPath, context, body, toSaveTree.getClearObjectCache());
    final SaveTree combinedTree = toSaveTree.combine(evalPath, this, fromReactionTrees);
    return Type.REACTION_TREE.valueOf(combinedTree);
  }

  private Value toListOfSaveTree(final AppianScriptContext context, final Tree[] body, final EvalPath evalPath, final SaveTree[] toTrees) {
    final int length = toTrees.length;
    // One from array is shared by all targets; for targets with flags [false, true], every
    // from-tree is built with true.
    boolean clearObjectCache = anyTreeClearsObjectCache(toTrees);
    final SaveTree[] combinedTrees = new SaveTree[length];
    SaveTree[] fromReactionTrees = getMemoizedFromTrees(evalPath, context, body, clearObjectCache);
    for (int i = 0; i < length; i++) {
      combinedTrees[i] = toTrees[i].combine(evalPath, this, fromReactionTrees);
    }
    return Type.LIST_OF_REACTION_TREE.valueOf(combinedTrees);
  }

  private boolean anyTreeClearsObjectCache(final ReactionTree[] reactions) {
    for (ReactionTree reaction : reactions) {
      if (reaction.getClearObjectCache()) {
        return true;
      }
    }
    return false;
  }

  private SaveTree[] getMemoizedFromTrees(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) {
    // Sources are body[1..]; a body of length 1 gives an empty array.
    final SaveTree[] fromTrees = new SaveTree[body.length - 1];
    for (int i = 0; i < fromTrees.length; i++) {
      fromTrees[i] = toMemoizedSaveTree(evalPath, context, body[i + 1]);
    }
    return fromTrees;
  }

  private SaveTree toMemoizedSaveTree(final EvalPath evalPath, final AppianScriptContext context, Tree tree) {
    // Without a caller-supplied flag, each source decides from its own tree whether to clear the
    // cache.
    return toMemoizedSaveTree(evalPath, context, tree, InformsClearObjectCache.shouldClearCacheForTree(tree));
  }

  private SaveTree[] getMemoizedFromTrees(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body,
      final boolean clearObjectCache) {
    final SaveTree[] fromTrees = new SaveTree[body.length - 1];
    for (int i = 0; i < fromTrees.length; i++) {
      fromTrees[i] = toMemoizedSaveTree(evalPath, context, body[i + 1], clearObjectCache);
    }
    return fromTrees;
  }

  private SaveTree toMemoizedSaveTree(final EvalPath evalPath, final AppianScriptContext context, Tree tree, final boolean clearObjectCache) {
    final SaveTree saveTree;
    // A source that is already a SaveTree is used as is, and the flag is ignored; otherwise it is
    // wrapped according to the form of this operator.
    if (tree instanceof SaveTree) {
      saveTree = (SaveTree) tree;
    } else {
      if (isSaveOperator()) {
        saveTree = new SaveTreeFromSaveOperator(evalPath, tree, null, context, clearObjectCache);
      } else {
        saveTree = new SaveTree(evalPath, context, tree, null, clearObjectCache);
      }
    }
    // Memoization is enabled on every returned tree, including one that was passed in unchanged.
    saveTree.enableMemoization();
    return saveTree;
  }

  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    // Saving needs the unevaluated trees, so evaluation with precomputed values is rejected.
    throw new ExpressionRuntimeException("Invalid save operator");
  }

  @Override
  public boolean supportsEvaluableInvocation() {
    return true;
  }
}
