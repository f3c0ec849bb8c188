/*
 * Base class for expression-tree nodes that hold a pending reaction, such as a save, which is
 * activated later instead of evaluated. Calling eval or eval0 throws. activateReactionTreeValue
 * takes a Value that may wrap one reaction tree or a list of them. It calls activate on each tree
 * and clears the context's object cache when a triggered tree asks for that. Subclasses supply
 * activation, naming, copying and their context. combine chains this tree with further save trees
 * into one SaveTree.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.tempo.util.FeatureContext;

public abstract class ReactionTree extends Tree implements InformsClearObjectCache {

  public ReactionTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree ... body) {
    super(lexicalEvalPath, lexicalContext, source, body);
  }

  protected ReactionTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Type castType, Tree ... body) {
    super(lexicalEvalPath, lexicalContext, source, castType, body);
  }

  protected ReactionTree(ReactionTree copy, Type castType) {
    super(copy, castType);
  }

  protected ReactionTree(ReactionTree copy, Tree[] body) {
    super(copy, body);
  }

  public abstract ReactionActivationResult activate(boolean currentSaveRequestNotNull, LocalSideEffectListener lsel, SaveRequest src) throws ScriptException;

  /**
   * Values that hold no reaction return an untriggered result: a null value, another type, or a
   * null list array. A list of variants is condensed first, and the type checks below look only at
   * the condensed value. The finally block pairs beginMethod with endMethod even when activation
   * throws.
   */
  protected static ReactionActivationResult activateReactionTreeValue(AppianScriptContext appianScriptContext, Value saveValue, boolean currentSaveRequestNotNull, LocalSideEffectListener lsel, SaveRequest src) throws ScriptException{
    FeatureContext.beginMethod(ReactionTree.class, "activateReactionTreeValue");
    try {
      if(saveValue == null) {
        return new ReactionActivationResult(false);
      }

      if(Type.LIST_OF_VARIANT.equals(saveValue.getType())) {
        Value[] list = (Value[])saveValue.getValue();
        saveValue = Condense.condenseList(list, appianScriptContext);
      }

      Type saveValueType = saveValue.getType();

      // Every element is activated in order, even after one has triggered. The cache is cleared at
      // most once, after the loop. Example: if A triggers without the clear flag and B has the
      // flag but does not trigger, then triggered is true, clearObjectCache is false, and nothing
      // is cleared.
      if(Type.LIST_OF_REACTION_TREE.equals(saveValueType)) {
        Object[] listOfReactionTree = (Object[])saveValue.getValue();
        if(listOfReactionTree != null){
          int length = listOfReactionTree.length;
          boolean triggered = false;
          boolean clearObjectCache = false;
          // Results keep the positions of their source elements. A null element contributes the
          // value of the untriggered result from activateReaction.
          Value[] yieldedValues = new Value[length];
          for (int i = 0; i < length; i++) {
            ReactionTree reactionTree = (ReactionTree)listOfReactionTree[i];
            ReactionActivationResult result = activateReaction(reactionTree, currentSaveRequestNotNull, lsel, src);
            yieldedValues[i] = result.getValue();
            boolean resultIsTriggered = result.isTriggered();
            triggered |= resultIsTriggered;
            // A null element never triggers, so the && short-circuits before getClearObjectCache
            // could be called on null.
            clearObjectCache |= resultIsTriggered && reactionTree.getClearObjectCache();
          }
          if (triggered && clearObjectCache) {
            appianScriptContext.clearObjectCache(false);
          }
          return new ReactionActivationResult(Condense
            .condenseList(yieldedValues, appianScriptContext), triggered);
        }

      } else if(Type.REACTION_TREE.equals(saveValueType)) {
        // If this cast yields null, activateReaction returns an untriggered result. The condition
        // below then short-circuits before touching the null tree.
        ReactionTree reactionTree = (ReactionTree)saveValue.getValue();
        ReactionActivationResult result = activateReaction(reactionTree,currentSaveRequestNotNull, lsel, src);
        if(result.isTriggered() && reactionTree.getClearObjectCache()) {
          appianScriptContext.clearObjectCache(false);
        }
        return result;
      }
      return new ReactionActivationResult(false);
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * A null tree counts as not triggered, so callers need no null check of their own.
   */
  private static ReactionActivationResult activateReaction(ReactionTree reactionTree, boolean currentSaveRequestNotNull, LocalSideEffectListener lsel, SaveRequest src) throws ScriptException{
    if (reactionTree != null) {
      return reactionTree.activate(currentSaveRequestNotNull, lsel, src);
    }
    return new ReactionActivationResult(false);
  }

  /**
   * The new SaveTree takes this tree's context and clear-cache flag, so the flags of the appended
   * trees do not affect it.
   */
  protected SaveTree combine(EvalPath evalPath, SaveOperator source, SaveTree[] body) {
    SaveOperator saveOperator = new SaveOperator(source.getSource(), combineTree(this, body));
    return new SaveTree(evalPath, getAppianScriptContext(), saveOperator, Type.SAVE, getClearObjectCache());
  }

  protected abstract Value evalSaveValue(boolean currentSaveRequestNotNull, LocalSideEffectListener lsel, SaveRequest src) throws ScriptException;

  /**
   * Example: for a body of length 2, the array has 3 slots, with this tree at index 0 and the body
   * at indexes 1 and 2.
   */
  private static ReactionTree[] combineTree(ReactionTree init, SaveTree[] body) {
    ReactionTree[] combine = new ReactionTree[body.length + 1];
    combine[0] = init;
    System.arraycopy(body, 0, combine, 1, body.length);
    return combine;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // A reaction needs its unevaluated children, so already-evaluated arguments cannot be used.
    throw new ParseTreeException("Cannot evaluate with pre-evaluated parameters");
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext ignore) {
    throw new UnsupportedOperationException("eval0 should not be called on a ReactionTree");
  }

  protected Tree getTree() {
    // Requires a non-empty body. The first child is the wrapped tree.
    return getBody()[0];
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    appendReactionName(sb);
    sb.append("(");
    Tree[] body = getBody();
    for(int i = 0; i < body.length; i++) {
      body[i].appendBodyString(sb, includeComments);
      if (i < body.length - 1) {
        sb.append(",");
      }
    }
    sb.append(")");
    return sb;
  }

  protected abstract StringBuilder appendReactionName(StringBuilder sb);

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    // Only the first child supplies tokens, using the body passed in.
    getTree().appendBodyTokens(tl, body);
  }

  /**
   * Builds a child context whose own bindings hold only Save.SAVE_VALUE, bound to saveValue, with
   * the caller's context as parent.
   */
  protected static AppianScriptContext createSaveContext(AppianScriptContext appianScriptContext, Value saveValue) {
    AppianBindings saveBindings = new AppianBindings();
    saveBindings.set(Save.SAVE_VALUE, saveValue);
    return AppianScriptContextBuilder.init()
        .bindings(saveBindings)
        .parent(appianScriptContext)
        .build();
  }

  protected abstract ReactionTree copyWithSaveValue(Value saveValueCondensed);

  protected abstract AppianScriptContext getAppianScriptContext();

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.REACTION;
  }

}
