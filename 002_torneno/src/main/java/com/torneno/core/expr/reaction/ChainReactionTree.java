/*
 * Runs a chain of parameter expressions in order when activated and returns the value of the last
 * one. Each parameter is evaluated in a chain-domain context: plain values are dereferenced, save
 * targets are set, and reaction trees are activated in turn. A keyword on any parameter except the
 * last binds that parameter's result in a new child context, so every later parameter can read it.
 * While the chain runs, the context's save request is installed as the current one and restored
 * afterwards.
 */
package com.torneno.core.expr.reaction;

import com.appian.core.base.Assume;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Given a series of reactions and values, performs them in series and returns the final result.
 * Each keyword parameter binds its result as a variable in the chain domain for the parameters after it.
 */
public final class ChainReactionTree extends ReactionTree {

  private final AppianScriptContext context;
  private final EvalPath evalPath;
  /**
   * Holds keyword names by parameter position, with null for unnamed parameters. The array is
   * copied, so later changes to the caller's array do not reach this tree.
   */
  private final String[] keywords;

  public ChainReactionTree(EvalPath evalPath, AppianScriptContext appianScriptContext, Tree[] tree) {
    this(evalPath, appianScriptContext, tree, null, null);
  }

  public ChainReactionTree(EvalPath evalPath, AppianScriptContext context, Tree[] tree, TokenText source, String[] keywords) {
    super(evalPath, context, source, tree);
    Preconditions.checkNotNull(tree);
    // At least one parameter tree is required, along with a non-null context and path. Any failure
    // throws from the constructor.
    Preconditions.checkArgument(tree.length >= 1);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(evalPath);
    this.keywords = keywords == null ? null : Arrays.copyOf(keywords, keywords.length);
    this.evalPath = evalPath;
    this.context = context;
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getClearObjectCache() {
    return false;
  }

  /**
   * Evaluates every parameter of the chain in order, with the context's save request
   * set as the current save request, and returns the result of the last parameter.
   */
  @Override
  public ReactionActivationResult activate() throws ScriptException {

    // The previous current save request is kept so that the finally block restores it even when a
    // parameter throws.
    SaveRequest saveRequest = context.getSaveRequest();
    SaveRequest oldReactionRequest = context.getCurrentSaveRequest();

    context.setCurrentSaveRequest(saveRequest);
    try {
      Value chainedResult = activateBody();
      return new ReactionActivationResult(chainedResult, true);
    } finally {
      context.setCurrentSaveRequest(oldReactionRequest);
    }

  }

  private Value activateBody() throws  ScriptException {
    Tree[] body = getBody();
    // An empty body is reported as a parse error within this function's span.
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + getFunctionName() + " function; expected 1 or more parameters.")
          .inSpan(this)
          .inFunction(new Id(getFunctionName()));
    }

    Id[] keywordIds = getKeywords(body);

    // Parameters are evaluated in a child context in the chain domain, not in the stored context
    // directly.
    AppianScriptContext contextWithBindings = AppianScriptContextBuilder.init()
        .parent(context)
        .domain(Domain.CHAIN)
        .build();

    Value chainedResult = null;

    for (int i = 0; i < body.length; i++) {
      chainedResult = activate(evalPath, contextWithBindings, body[i]);
      // Only a non-last keyword parameter adds a binding. Each binding layers a new context on the
      // previous one, so with keywords on the first two parameters, the third sees both results.
      if (i < body.length - 1 && keywordIds[i] != null) {
        AppianBindings localBindings = new AppianBindings(keywordIds[i], chainedResult);
        contextWithBindings = AppianScriptContextBuilder.init()
            .parent(contextWithBindings)
            .bindings(localBindings)
            .domain(Domain.CHAIN)
            .build();
      }

    }
    return chainedResult;
  }

  private Id[] getKeywords(Tree[] body) {
    // There is one slot per parameter except the last, which cannot be named. When there are no
    // keywords, an all-null array is returned.
    int length = body.length - 1;
    Id[] keywordIds = new Id[length];

    if (keywords == null) {
      return keywordIds;
    }

    String fnName = getFunctionName();

    // A keyword on the final parameter is rejected, because that parameter supplies the chain's
    // result.
    if (keywords[length] != null) {
      String badKeyword = keywords[length];
      throw new ParseTreeException(fnName + " expects final parameter to be its result value, not a definition of local variable '" + badKeyword + "'." )
        .inSpan(this)
        .inFunction(new Id(fnName));
    }

    for (int i = 0; i < length; i++) {
      if (keywords[i] != null) {
        Id id = new Id(keywords[i]);
        if (!id.getDomain().equals(Domain.CHAIN)) {
          throw new ParseTreeException("Cannot define variable outside " + Domain.CHAIN + " domain")
            .inSpan(this)
            .inFunction(new Id(fnName));
        }
        keywordIds[i] = id;
      }
    }
    return keywordIds;
  }

  private Value activate(EvalPath evalPath, AppianScriptContext internalContext, Tree valueExpression) throws ScriptException {
    Value treeValue = valueExpression.eval(evalPath, internalContext);
    // A null evaluation result fails this assumption. Non-reaction values are dereferenced and
    // returned as the step's result.
    Assume.notNull(treeValue, "The value for a chain reaction parameter should not be null.");
    if (!isReaction(treeValue)) {
      return treeValue.dereference();
    }
    // Save targets are checked before reaction trees, so a value that is both is handled as a save
    // target.
    if (isSaveTarget(treeValue)) {
      SaveTarget saveTarget = (SaveTarget)treeValue.getValue();
      return activateSaveTarget(saveTarget);
    }
    Assume.that(isReactionTree(treeValue));
    return activateReaction(treeValue);
  }

  private boolean isReaction(Value value) {
    return isSaveTarget(value) || isReactionTree(value);
  }

  private boolean isSaveTarget(Value value) {
    return (value.getValue() instanceof SaveTarget);
  }

  private boolean isReactionTree(Value value) {
    return value.getType().isLValueReactionTreeType();
  }

  private Value activateSaveTarget(SaveTarget saveTarget) {
    // Activating a save target means calling setValue with null and returning what it gives back.
    return saveTarget.setValue(null);
  }

  private Value activateReaction(Value treeValue) throws ScriptException {
    // An array of reactions is activated in index order, and the results are condensed into one
    // value using the stored context.
    if (treeValue.getValue() instanceof ReactionTree[]) {
      ReactionTree[] reactions = (ReactionTree[])treeValue.getValue();
      Value[] reactionValues = new Value[reactions.length];
      for (int i = 0; i < reactions.length; i++) {
        reactionValues[i] = reactions[i].activate().getValue();
      }
      return Value.condenseList(reactionValues, context);
    }
    ReactionTree reaction = (ReactionTree)treeValue.getValue();
    return reaction.activate().getValue();
  }

  private String getFunctionName() {
    return ChainReaction.FN_NAME;
  }

  @Override
  protected Value evalSaveValue() {
    return Type.REACTION_TREE.valueOf(this);
  }

  /**
   * Builds a new chain over the same body and keywords, with a save context derived from the
   * stored context and the assigned value.
   */
  @Override
  public ReactionTree copyWithSaveValue(Value assignValue) {
    AppianScriptContext saveContext = createSaveContext(context, assignValue);
    return new ChainReactionTree(evalPath, saveContext, getBody(), source, keywords);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return sb.append("Smart Service");
  }

  @Override
  protected StringBuilder appendReactionName(StringBuilder sb) {
    return sb.append("java!ChainReactionTree");
  }

  @Override
  protected AppianScriptContext getAppianScriptContext() {
    return context;
  }
}
