/*
 * Deferred reactions are built as values during evaluation and performed later through activate.
 * The constructor rejects lifted signal trees in the body. activateReactionTreeValue unwraps a
 * value holding one reaction tree or a list of them, activates each, merges the triggered flags,
 * and clears the context's object cache at most once. combine joins this reaction with source
 * trees into a new SaveTree through a SaveOperator. Evaluating with pre-evaluated values and
 * lifting are refused here, and subclasses supply activation, the saved value, the printed name
 * and copies.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.google.common.base.Preconditions;

public abstract class ReactionTree extends Tree implements InformsClearObjectCache
{
  public ReactionTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree... body)
  {
    super(lexicalEvalPath, lexicalContext, source, body);
    // Each body tree is checked, so a single lifted signal tree anywhere makes construction fail
    // with IllegalArgumentException before anything is built on it.
    for (Tree tree : body)
    {
      Preconditions.checkArgument(!(tree instanceof Signal.SignalTree), "All reactions must execute over non-lifted trees. Found " + tree);
    }
  }

  public abstract ReactionActivationResult activate() throws ScriptException;

  protected abstract Value evalSaveValue() throws ScriptException;

  /**
   * Activates a reaction tree if it isn't null. An activated reaction tree may be triggered or not.
   *
   * @param reactionTree null or ReactionTree
   */
  private static ReactionActivationResult activateReaction(ReactionTree reactionTree) throws ScriptException
  {
    // A null tree counts as an activation that did not trigger, so callers can pass list elements
    // without checking them first.
    if (reactionTree != null)
    {
      return reactionTree.activate();
    }
    return new ReactionActivationResult(false);
  }

  /**
   * Activates the reaction tree, or each reaction tree in a list, held by the given value. Clears the
   * object cache of the context if a triggered reaction requires it.
   */
  protected static ReactionActivationResult activateReactionTreeValue(AppianScriptContext context, Value saveValue) throws ScriptException
  {
    if (saveValue == null)
    {
      return new ReactionActivationResult(false);
    }

    // A variant list is condensed first so that the type checks below see the condensed type and
    // not the variant list.
    if (Type.LIST_OF_VARIANT.equals(saveValue.getType()))
    {
      Value[] list = (Value[]) saveValue.getValue();
      saveValue = Value.condenseList(list, context);
    }

    Type saveValueType = saveValue.getType();

    if (Type.LIST_OF_REACTION_TREE.equals(saveValueType))
    {
      Object[] listOfReactionTree = (Object[]) saveValue.getValue();

      // A null array skips this block; the REACTION_TREE check below cannot match this type, so
      // the result is not triggered.
      if (listOfReactionTree != null)
      {
        int length = listOfReactionTree.length;
        boolean triggered = false;
        boolean clearObjectCache = false;

        Value[] yieldedValues = new Value[length];
        // Every element is activated, even after one has triggered; for a null element the && on
        // the cache flag short-circuits, because its result is never triggered, so
        // getClearObjectCache is not called on null.
        for (int i = 0; i < length; i++)
        {
          ReactionTree reactionTree = (ReactionTree) listOfReactionTree[i];
          ReactionActivationResult result = activateReaction(reactionTree);
          yieldedValues[i] = result.getValue();

          triggered |= result.isTriggered();
          clearObjectCache |= result.isTriggered() && reactionTree.getClearObjectCache();
        }

        // Clearing happens once, after all activations. For example, if the first tree triggers
        // without needing a clear and the second does not trigger, triggered is true,
        // clearObjectCache is false, and the cache is kept.
        if (triggered && clearObjectCache)
        {
          context.clearObjectCache();
        }
        // The yielded values keep the list order and are condensed into one value paired with the
        // merged triggered flag.
        return new ReactionActivationResult(Value.condenseList(yieldedValues, context), triggered);
      }
    }

    if (Type.REACTION_TREE.equals(saveValueType))
    {
      ReactionTree reactionTree = (ReactionTree) saveValue.getValue();
      ReactionActivationResult result = activateReaction(reactionTree);
      // The same rule applies to a single tree: the cache is cleared only when it triggered and
      // its own flag asks for it.
      if (result.isTriggered() && reactionTree.getClearObjectCache())
      {
        context.clearObjectCache();
      }
      return result;
    }

    // Any other type, including a null list of reaction trees, yields a result that did not
    // trigger.
    return new ReactionActivationResult(false);
  }

  protected SaveTree combine(EvalPath evalPath, SaveOperator source, SaveTree[] fromTrees)
  {
    // The new operator keeps the given operator's source token but has this tree followed by the
    // source trees as its body, and the new SaveTree keeps this tree's clear-cache flag.
    SaveOperator saveOperator = new SaveOperator(source.getSource(), combineTree(this, fromTrees));
    return new SaveTree(evalPath, getAppianScriptContext(), saveOperator, Type.SAVE, getClearObjectCache());
  }

  private static ReactionTree[] combineTree(ReactionTree init, SaveTree[] body)
  {
    // One slot more than the source trees; with two source trees the array has three entries, and
    // this tree sits at index 0.
    ReactionTree[] combine = new ReactionTree[body.length + 1];
    combine[0] = init;
    System.arraycopy(body, 0, combine, 1, body.length);
    return combine;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException
  {
    // Reactions need their body unevaluated, so a call with values already computed is a
    // parse-tree error.
    throw new ParseTreeException("Cannot evaluate with pre-evaluated parameters");
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext ignore)
  {
    throw new UnsupportedOperationException("eval0 should not be called on a ReactionTree");
  }

  @Override
  protected final LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId)
  {
    throw new UnsupportedOperationException("This method should never be called on " + getClass().getSimpleName());
  }

  /**
   * The first body element is the tree whose tokens stand for the whole reaction in
   * appendBodyTokens.
   */
  protected Tree getTree()
  {
    return getBody()[0];
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments)
  {
    appendReactionName(sb);
    sb.append("(");
    Tree[] body = getBody();
    // Prints the elements comma-separated inside parentheses after the subclass's name, with no
    // spaces added.
    for(int i=0; i<body.length; i++)
    {
      body[i].appendBodyString(sb, includeComments);
      if (i<body.length-1) sb.append(",");
    }

    sb.append(")");
    return sb;
  }

  protected abstract StringBuilder appendReactionName(StringBuilder sb);

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body)
  {
    getTree().appendBodyTokens(tl, body);
  }

  protected static AppianScriptContext createSaveContext(AppianScriptContext context, Value saveValue)
  {
    // The new context has the given context as parent and adds only the Save.SAVE_VALUE binding,
    // set to the value being saved.
    AppianBindings bindings = new AppianBindings();
    bindings.put(Save.SAVE_VALUE, saveValue);

    return AppianScriptContextBuilder.init()
      .bindings(bindings)
      .parent(context)
      .build();
  }

  protected abstract ReactionTree copyWithSaveValue(Value saveValue);

  protected abstract AppianScriptContext getAppianScriptContext();
}
