/*
 * A save is written either as an operator whose body is joined by its source token or as the save
 * function, and the two forms are told apart by whether a Save is held. evalWrapped gives the
 * target a cast type. Outside save mode it returns itself as a SaveTree reaction. In save mode it
 * evaluates the target and dispatches on its value: save trees are combined with the memoized
 * source trees, and other reactions and context references are wrapped as LiveReaction or LiveSave
 * references. Every body element after the first becomes a memoized SaveTree, and printing and
 * tokens go through the held Save when there is one.
 */
package com.torneno.core.expr.reaction;

import com.appian.core.base.Assume;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedSave;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.IsSpecialFunction;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;

public final class SaveOperator extends Tree implements IsSpecialFunction, InformsClearObjectCache
{

  /**
   * Used when the target value is an array of reaction trees that are not all SaveTrees, which the
   * dispatch in evalSaveMode expects never to reach its last branch.
   */
  private static final String REACTIONS_SHOULD_BE_UNWRAPPED_INDIVIDUALLY = "Non-Save Reactions should be unwrapped individually and not processed as a list";

  /**
   * Source token for the function form, built from the LSHIFT token text; the operator form keeps
   * the source it was given.
   */
  private static final TokenText SOURCE = new TokenText(Lex.Token.LSHIFT.getText());
  /**
   * Null in the operator form, and the function tree in the function form; it decides
   * isSaveOperator, the clear-cache flag and how the node is printed.
   */
  private final Save saveFunctionTree;

  public SaveOperator(Save saveFunctionTree, Tree... body)
  {
    this(null, null, saveFunctionTree, SOURCE, body);
  }

  public SaveOperator(TokenText source, Tree... body)
  {
    this(null, null, null, source, body);
  }

  private SaveOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Save saveFunctionTree, TokenText source, Tree... body)
  {
    super(lexicalEvalPath, lexicalContext, source, body);
    Preconditions.checkNotNull(body, "Invalid count of elements : null");
    this.saveFunctionTree = saveFunctionTree;

  }

  @Override
  protected SaveOperator defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext)
  {
    // The deferred copy keeps the same Save, source and body trees, so both forms survive
    // deferral.
    return new SaveOperator(lexicalEvalPath, lexicalContext, saveFunctionTree, source, getBody());
  }

  public boolean isSaveOperator()
  {
    return saveFunctionTree == null;
  }

  @Override
  public boolean getClearObjectCache()
  {
    // The operator form never asks for a cache clear itself; the function form uses the held
    // Save's answer, which is false for the cache-preserving subclass.
    return saveFunctionTree == null ? false : saveFunctionTree.getClearObjectCache();
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments)
  {
    if (saveFunctionTree != null)
    {
      return saveFunctionTree.appendBodyString(sb, includeComments);
    }

    Tree[] body = getBody();
    // Operator form: the first element, then the source text before each later one, so body a, b,
    // c prints as a, source, b, source, c.
    sb.append(body[0].toString(includeComments));
    TokenText source = getSource();
    for (int i = 1; i < body.length; i++)
    {
      sb.append(source.toString(includeComments));
      sb.append(body[i].toString(includeComments));
    }

    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body)
  {
    if (saveFunctionTree != null)
    {
      saveFunctionTree.appendBodyTokens(tl, body);
    }
    else
    {
      body[0].appendTokens(tl);
      TokenText source = getSource();
      for (int i = 1; i < body.length; i++)
      {
        tl.add(source);
        body[i].appendTokens(tl);
      }
    }
  }

  @Override
  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body)
  {
    // Prepended tokens come from the first body element and appended ones from the last, so the
    // body must not be empty.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body)
  {
    tl.addAll(body[body.length - 1].getAppendedSourceTokens());
    return tl;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException
  {
    // Passes the body trees unevaluated rather than their values.
    return eval(evalPath, context, getBody());
  }

  @Override
  public Value evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body)
  {
    Tree toTree = body[0];
    // A cast type already set on the target is left alone; otherwise it becomes SAVE, and this
    // changes the body tree itself.
    if (toTree.getCastType() == null)
    {
      toTree.setCastType(Type.SAVE);
    }

    // Outside save mode, return the save as a reaction tree to be activated later
    if (!context.isSaveMode())
    {
      // This SaveTree is built without the clear-cache argument that is passed elsewhere.
      SaveTree reactionTree = new SaveTree(evalPath, context, this, Type.SAVE);
      return Type.REACTION_TREE.valueOf(reactionTree);
    }

    try
    {
      return evalSaveMode(context, body, toTree, evalPath);
    } catch (SaveOperatorRuntimeException e)
    {
      throw e.inSpan(this);
    } catch (Exception e)
    {
      throw SaveOperatorRuntimeException.createSaveOperatorException(e, evalPath).inSpan(this);
    }
  }

  private Value evalSaveMode(AppianScriptContext context, Tree[] body, Tree toTree, EvalPath evalPath) throws ScriptException
  {
    Value to;

    try
    {
      // A target that is itself a reaction tree supplies its value through evalSaveValue instead
      // of being evaluated.
      if (toTree instanceof ReactionTree)
      {
        to = ((ReactionTree) toTree).evalSaveValue();
      }
      else
      {
        to = toTree.eval(evalPath, context);
      }
    }
    catch (InvalidVariableScriptException e)
    {
      // A reference to the save value inside the target is an error, with the code naming the left
      // side for the operator form and the first argument for the function form; other unresolved
      // variables are rethrown unchanged.
      if (Save.SAVE_VALUE.equals(e.getInvalidVariable()))
      {
        throw new ExpressionRuntimeException(isSaveOperator() ? ErrorCode.INVALID_SAVE_BINDING_IN_LEFT_SIDE : ErrorCode.INVALID_SAVE_BINDING_IN_FIRST_ARGUMENT,
            new Object[]{String.valueOf(toTree)}
        );
      }
      else
      {
        throw e;
      }
    }

    // A variant list is condensed so that the value checks below can see arrays of trees or
    // references.
    if (Type.LIST_OF_VARIANT.equals(to.getType()))
    {
      to = Value.condenseList((Value[]) to.getValue(), context);
    }

    Object saveToValue = to.getValue();

    // Order matters: SaveTree is tested before the general ReactionTree case, and the array of
    // save trees before the null check. A null target yields a null SAVE value without building
    // any source trees.
    if (saveToValue instanceof SaveTree)
    {
      return toSaveTree(context, body, evalPath, (SaveTree) saveToValue);
    }
    else if (isArrayOfSaveTree(saveToValue))
    {
      SaveTree[] toSaveTree = toArrayOfSaveTree(saveToValue);
      return toListOfSaveTree(context, body, evalPath, toSaveTree);
    }
    else if (to.isNull())
    {
      return Type.SAVE.nullValue();
    }
    else if (saveToValue instanceof ReactionTree)
    {
      ReactionTree reaction = (ReactionTree) saveToValue;
      // A reaction that is not a SaveTree gives its own clear-cache flag to every source tree,
      // while the branch below lets each source tree decide through shouldClearCacheForTree.
      SaveTree[] from = getMemoizedFromTrees(evalPath, context, body, reaction.getClearObjectCache());
      return toContextReference(reaction, from);
    }
    else
    {
      Assume.that(
          !(saveToValue instanceof ReactionTree[]),
          REACTIONS_SHOULD_BE_UNWRAPPED_INDIVIDUALLY
      );
      SaveTree[] from = getMemoizedFromTrees(evalPath, context, body);
      if (saveToValue instanceof LiveReaction)
      {
        return toContextReference((LiveReaction) saveToValue, from);
      }
      else if (saveToValue instanceof LiveReaction[])
      {
        return toListOfContextReference((LiveReaction[]) saveToValue, from);
      }
      else if (saveToValue instanceof ContextReference)
      {
        return toContextReference((ContextReference) saveToValue, from);
      }
      else if (saveToValue instanceof ContextReference[])
      {
        return toListOfContextReference((ContextReference[]) saveToValue, from);
      }
    }
    // Any target value not matched above, such as a plain number, fails with this code naming the
    // value's type.
    throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_LEFT, new Object[]{String.valueOf(to.getType())});
  }

  private SaveTree[] toArrayOfSaveTree(Object saveToValue)
  {
    // Callers run isArrayOfSaveTree first, so a non-array here is a broken precondition.
    Preconditions.checkArgument(saveToValue instanceof ReactionTree[]);
    if (saveToValue instanceof SaveTree[])
    {
      return (SaveTree[]) saveToValue;
    }
    else
    {
      ReactionTree[] input = (ReactionTree[]) saveToValue;
      SaveTree[] result = new SaveTree[input.length];
      // A ReactionTree array whose elements are all SaveTrees is copied element by element into a
      // SaveTree array; the store check succeeds because isArrayOfSaveTree has proved each
      // element's type.
      System.arraycopy(input, 0, result, 0, input.length);
      return result;
    }
  }

  private static boolean isArrayOfSaveTree(Object saveToValue)
  {
    // An empty ReactionTree array counts as an array of save trees, because the loop finds no
    // counterexample, and so it becomes an empty list of combined trees.
    if (saveToValue instanceof ReactionTree[])
    {
      if (saveToValue instanceof SaveTree[])
      {
        return true;
      }
      ReactionTree[] reactions = (ReactionTree[]) saveToValue;
      for (ReactionTree reaction : reactions)
      {
        if (!(reaction instanceof SaveTree))
        {
          return false;
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  private Value toContextReference(ReactionTree reactionTree, SaveTree[] from)
  {
    // Wraps the reaction together with its memoized source trees as a single context reference.
    ContextReference liveReaction = new LiveReaction(reactionTree, from);
    return Type.CONTEXT_REFERENCE.valueOf(liveReaction);
  }

  private Value toContextReference(LiveReaction saveValue, SaveTree[] from)
  {
    ContextReference liveSave = new LiveReaction(saveValue, from);
    return Type.CONTEXT_REFERENCE.valueOf(liveSave);
  }

  private Value toListOfContextReference(LiveReaction[] saveValues, SaveTree[] from)
  {
    LiveReaction[] liveReactions = new LiveReaction[saveValues.length];
    for (int i = 0; i < liveReactions.length; i++)
    {
      liveReactions[i] = new LiveReaction(saveValues[i], from);
    }
    return Type.LIST_OF_CONTEXT_REFERENCE.valueOf(liveReactions);
  }

  private Value toContextReference(ContextReference saveValue, SaveTree[] from)
  {
    // A plain context reference becomes a LiveSave through its factory rather than a LiveReaction.
    ContextReference liveSave = LiveSave.newInstance(saveValue, from);
    return Type.CONTEXT_REFERENCE.valueOf(liveSave);
  }

  private Value toListOfContextReference(ContextReference[] saveValues, SaveTree[] from)
  {
    ContextReference[] liveSaves = new ContextReference[saveValues.length];
    for (int i = 0; i < liveSaves.length; i++)
    {
      liveSaves[i] = LiveSave.newInstance(saveValues[i], from);
    }
    return Type.LIST_OF_CONTEXT_REFERENCE.valueOf(liveSaves);
  }

  private Value toSaveTree(AppianScriptContext context, Tree[] body, EvalPath evalPath, SaveTree toSaveTree)
  {
    // The target's own flag decides the clear-cache setting of every source tree before this
    // operator combines them.
    SaveTree[] fromReactionTrees = getMemoizedFromTrees(evalPath, context, body, toSaveTree.getClearObjectCache());
    SaveTree combinedTree = toSaveTree.combine(evalPath, this, fromReactionTrees);
    return Type.REACTION_TREE.valueOf(combinedTree);
  }

  private Value toListOfSaveTree(AppianScriptContext context, Tree[] body, EvalPath evalPath, SaveTree[] toTrees)
  {
    int length = toTrees.length;
    // One flag covers all targets: with targets A (no clear) and B (clear), the source trees are
    // built with clearing on. They are built once and shared by every combined tree.
    boolean clearObjectCache = anyTreeClearsObjectCache(toTrees);
    SaveTree[] combinedTrees = new SaveTree[length];
    SaveTree[] fromReactionTrees = getMemoizedFromTrees(evalPath, context, body, clearObjectCache);
    for (int i = 0; i < length; i++)
    {
      combinedTrees[i] = toTrees[i].combine(evalPath, this, fromReactionTrees);
    }
    return Type.LIST_OF_REACTION_TREE.valueOf(combinedTrees);
  }

  private boolean anyTreeClearsObjectCache(ReactionTree[] reactions)
  {
    for(ReactionTree reaction : reactions) {
      if(reaction.getClearObjectCache()) {
        return true;
      }
    }
    return false;
  }

  private SaveTree[] getMemoizedFromTrees(EvalPath evalPath, AppianScriptContext context, Tree[] body)
  {
    // Body element 0 is the target, so the sources are elements 1 onward; a body of a, b gives one
    // source tree, and an empty body would give a negative array size.
    SaveTree[] fromTrees = new SaveTree[body.length - 1];
    for (int i = 0; i < fromTrees.length; i++)
    {
      fromTrees[i] = toMemoizedSaveTree(evalPath, context, body[i + 1]);
    }
    return fromTrees;
  }

  private SaveTree toMemoizedSaveTree(EvalPath evalPath, AppianScriptContext context, Tree tree)
  {
    // Without an explicit flag, each source tree decides for itself through
    // shouldClearCacheForTree.
    return toMemoizedSaveTree(evalPath, context, tree, InformsClearObjectCache.shouldClearCacheForTree(tree));
  }

  private SaveTree[] getMemoizedFromTrees(EvalPath evalPath, AppianScriptContext context, Tree[] body, boolean clearObjectCache)
  {
    SaveTree[] fromTrees = new SaveTree[body.length - 1];
    for (int i = 0; i < fromTrees.length; i++)
    {
      fromTrees[i] = toMemoizedSaveTree(evalPath, context, body[i + 1], clearObjectCache);
    }
    return fromTrees;
  }

  private SaveTree toMemoizedSaveTree(EvalPath evalPath, AppianScriptContext context, Tree tree, boolean clearObjectCache)
  {
    SaveTree saveTree;
    // An existing SaveTree is reused as it is, so its own flag wins over the argument and
    // enableMemoization changes that shared tree. Other trees become SaveTreeFromSaveOperator in
    // the operator form or SaveTree in the function form, both with a null type.
    if (tree instanceof SaveTree)
    {
      saveTree = (SaveTree) tree;
    }
    else if (isSaveOperator())
    {
      saveTree = new SaveTreeFromSaveOperator(evalPath, tree, null, context, clearObjectCache);
    }
    else
    {
      saveTree = new SaveTree(evalPath, context, tree, null, clearObjectCache);
    }
    saveTree.enableMemoization();
    return saveTree;
  }

  /**
   * SaveOperator trees are instances of IsSpecialFunction and will never be "evaluated" directly.
   * We still need them in our tree to print them and make use of their SOURCE.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
  {
    throw new ExpressionRuntimeException("Invalid save operator");
  }

  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId)
  {
    // Both forms lift to a LiftedSave, just as the save function does.
    return new LiftedSave(this, body, withBindingId, loadBindingId);
  }
}
