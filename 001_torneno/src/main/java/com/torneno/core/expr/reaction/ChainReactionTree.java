/*
 * Evaluates a list of parameter trees in order under a CHAIN-domain child context. Any parameter
 * that evaluates to a save target or reaction tree is activated, and the value of the last
 * parameter is returned. Keywords run parallel to the body and name the results of non-final
 * parameters. Each named result is bound into a new context layer that all later parameters
 * evaluate under. Metrics can optionally bracket the whole loop. The copy constructors carry the
 * context, eval path, keywords and metrics settings into every variant made by withChildren,
 * withCastType, copyForMetricsCapture and copyWithSaveValue.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.PortablePreconditions;

import java.util.Arrays;

public final class ChainReactionTree extends ReactionTree {

  private final AppianScriptContext context;
  private final EvalPath evalPath;
  /**
   * Parallel to the body trees: entry i names the result of parameter i, null means no binding,
   * and the final entry must be null; a null array means no parameter is bound.
   */
  private final String[] keywords;

  /**
   * When true, activateBody wraps the parameter loop in save and SMART_SERVICE timing calls
   * recorded under metricsLabel.
   */
  private final boolean captureMetrics;
  private final String metricsLabel;

  public ChainReactionTree(EvalPath evalPath, AppianScriptContext appianScriptContext, Tree[] tree) {
    // Defaults: no source text, no keywords, metrics off, label "chainReaction".
    this(evalPath, appianScriptContext, tree, null, null, false, "chainReaction");
  }

  public ChainReactionTree(
      EvalPath evalPath, AppianScriptContext context, Tree[] tree, TokenText source, String[] keywords) {
    this(evalPath, context, tree, source, keywords, false, "chainReaction");
  }

  public ChainReactionTree(
      EvalPath evalPath, AppianScriptContext context, Tree[] tree, TokenText source, String[] keywords,
      boolean captureMetrics, String metricsLabel) {
    super(evalPath, context, source, tree);
    PortablePreconditions.checkNotNull(tree);
    // At least one parameter is required, because the last parameter supplies the result.
    PortablePreconditions.checkArgument(tree.length >= 1);
    PortablePreconditions.checkNotNull(context);
    PortablePreconditions.checkNotNull(evalPath);

    this.metricsLabel = metricsLabel;
    // Copies the array so that later changes to the caller's array cannot alter which results get
    // bound.
    this.keywords = keywords == null ? null : Arrays.copyOf(keywords, keywords.length);
    this.evalPath = evalPath;
    this.context = context;
    this.captureMetrics = captureMetrics;
  }

  /**
   * Copy that differs only in cast type; the keywords array is shared with the source tree, not
   * copied again.
   */
  protected ChainReactionTree(ChainReactionTree copy, Type castType) {
    super(copy, castType);
    captureMetrics = copy.captureMetrics;
    metricsLabel = copy.metricsLabel;
    context = copy.context;
    evalPath = copy.evalPath;
    keywords = copy.keywords;
  }

  /**
   * Used by copyForMetricsCapture: it keeps the body, context and keywords, resets the cast type
   * to null and replaces the metrics settings.
   */
  private ChainReactionTree(ChainReactionTree copy, boolean captureMetrics, String metricsLabel) {
    super(copy, (Type) null);
    this.captureMetrics = captureMetrics;
    this.metricsLabel = metricsLabel;
    context = copy.context;
    evalPath = copy.evalPath;
    keywords = copy.keywords;
  }

  /**
   * Used by withChildren: it swaps in a new body and keeps every other setting.
   */
  private ChainReactionTree(ChainReactionTree copy, Tree[] body) {
    super(copy, body);
    captureMetrics = copy.captureMetrics;
    metricsLabel = copy.metricsLabel;
    context = copy.context;
    evalPath = copy.evalPath;
    keywords = copy.keywords;
  }

  @Override
  public ChainReactionTree withChildren(Tree[] body) {
    return new ChainReactionTree(this, body);
  }

  @Override
  public ChainReactionTree withCastType(Type castType) {
    // Returns this tree unchanged when the cast type already matches, so no copy is made.
    return sameCastType(castType) ? this : new ChainReactionTree(this, castType);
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
   * The first flag is ignored; the flag passed on is recomputed from whether saveRequest is
   * non-null, and the result is always marked with true.
   */
  @Override
  public ReactionActivationResult activate(
      boolean currentSaveRequestNotNullIgnored, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest)
      throws ScriptException {

    Value chainedResult = activateBody(saveRequest != null, localSideEffectListener, saveRequest);
    return new ReactionActivationResult(chainedResult, true);
  }

  private Value activateBody(
      boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener,
      SaveRequest saveRequest)
      throws ScriptException {

    /* *****************************************************************************************
     * Step 1: Prep and validation, except where they involve evaluating an expression,
     * e.g., for a save target.
     */

    Tree[] body = getBody();

    // Checked again here because withChildren can install a body that never passed the
    // constructor's length check.
    if (body == null || body.length == 0) {
      String fnName = getFunctionName();
      throw new ParseTreeException("Too few parameters for " + fnName + " function; expected 1 or more parameters.").inSpan(this)
          .inFunction(new Id(fnName));
    }

    // Keywords are validated before any parameter is evaluated, so a bad keyword fails without
    // side effects.
    Id[] keywordIds = getKeywords(body);

    // The first layer adds no bindings; keyword bindings are stacked on top of this CHAIN-domain
    // child of the stored context.
    AppianScriptContext contextWithBindings = AppianScriptContextBuilder.init().parent(context).domain(Domain.CHAIN).build();

    // Every parameter is evaluated with this path, which is marked as a save-as chain and carries
    // the save request and its null flag.
    EvalPath evalPathListOfSaveAsChainTrees =
        evalPath.listOfSaveAsChainTrees(true).setCurrentSaveRequestNotNull(currentSaveRequestNotNull).saveRequest(saveRequest);

    ReevaluationMetrics metrics = context.getExpressionEnvironment().getReevaluationMetrics();

    Value chainedResult = null; // always assigned, since the body has at least 1 parameter

    /* *****************************************************************************************
     * Step 2: Activate each parameter in turn, returning the value of the last one.
     */

    if (captureMetrics) {
      // Start order is onSaveStart then start; the finally block reverses it with stop then
      // onSaveEnd.
      metrics.onSaveStart();
      metrics.start(ReevaluationMetrics.Kind.SMART_SERVICE, metricsLabel);
    }

    try {
      for (int i = 0; i < body.length; i++) {
        // For example, with three parameters and keywords {k, null, null}, parameter 0's value is
        // bound to k, parameters 1 and 2 can read k, and parameter 2's value is returned.
        chainedResult =
            activate(
                evalPathListOfSaveAsChainTrees, contextWithBindings, body[i], currentSaveRequestNotNull, localSideEffectListener,
                saveRequest);

        // Only results of non-final parameters with a keyword are bound for the following parameters
        if (!(i < body.length - 1 && keywordIds[i] != null)) {
          continue;
        }

        AppianBindings localBindings = new AppianBindings(keywordIds[i], chainedResult);
        // Each binding adds a new context level whose parent is the previous one, so bindings
        // accumulate across the chain.
        contextWithBindings =
            AppianScriptContextBuilder.init().parent(contextWithBindings).bindings(localBindings).domain(Domain.CHAIN).build();
      }
    } finally {
      // Runs even when a parameter throws, so the metrics timers started above are always stopped.
      if (captureMetrics) {
        metrics.stop(ReevaluationMetrics.Kind.SMART_SERVICE, metricsLabel);
        metrics.onSaveEnd();
      }
    }
    return chainedResult;
  }

  private Id[] getKeywords(Tree[] body) {
    // One slot per non-final parameter; with four parameters, slots 0 to 2 exist and every slot
    // stays null when no keywords are given.
    int length = body.length - 1;
    Id[] keywordIds = new Id[length];

    if (keywords == null) {
      return keywordIds;
    }

    String fnName = getFunctionName();

    // Indexes the entry for the final parameter, so this assumes keywords holds at least
    // body.length entries.
    if (keywords[length] != null) {
      // keywords parallels the input trees; the final parameter is the result and cannot be assigned.

      String badKeyword = keywords[length];

      throw new ParseTreeException(
          fnName + " expects final parameter to be its result value, not a definition of local " + "variable '" + badKeyword + "'.")
              .inSpan(this)
              .inFunction(new Id(fnName));
    }

    for (int i = 0; i < length; i++) {
      if (keywords[i] != null) {
        Id id = new Id(keywords[i]);
        // A keyword is accepted only if the Id it forms is in the CHAIN domain; otherwise parsing
        // fails.
        if (!id.getDomain().equals(Domain.CHAIN)) {
          throw new ParseTreeException("Cannot define variable outside " + Domain.CHAIN + " domain").inSpan(this)
              .inFunction(new Id(fnName));
        }
        keywordIds[i] = id;
      }
    }

    return keywordIds;
  }

  private Value activate(
      EvalPath evalPath, AppianScriptContext internalContext, Tree valueExpression, boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest)
      throws ScriptException {
    Value treeValue =
        valueExpression.eval(evalPath, internalContext);

    // A null from eval is rejected outright rather than treated as a plain value.
    if (treeValue == null) {
      throw new NullPointerException("The value for a chain reaction parameter should not be null.");
    }

    // Values that are neither save targets nor reaction trees are returned dereferenced, without
    // any save taking place.
    if (!isReaction(treeValue)) {
      // Plain values are dereferenced and returned as they are
      return treeValue.dereference();
    }

    // The save-target check runs first, so a value that is both a save target and a reaction-tree
    // type is handled as a save target.
    if (isSaveTarget(treeValue)) {
      SaveTarget saveTarget = (SaveTarget) treeValue.getValue();
      return activateSaveTarget(saveTarget, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    } else if (isReactionTree(treeValue)) {
      return activateReaction(treeValue, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }

    // Reached only if isReaction was true but neither branch matched.
    throw new IllegalStateException("Assumption about execution state not met.");
  }

  private boolean isReaction(Value value) {
    return isSaveTarget(value) || isReactionTree(value);
  }

  private boolean isSaveTarget(Value value) {
    return value.getValue() instanceof SaveTarget;
  }

  private boolean isReactionTree(Value value) {
    return value.getType().isLValueReactionTreeType();
  }

  private Value activateSaveTarget(
      SaveTarget saveTarget, boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener,
      SaveRequest saveRequest) {

    // Attempt to save the value
    SetValueResult saveValueResult = saveTarget.setValue(null, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    return saveValueResult.getTransformedNewValue();
  }

  private Value activateReaction(
      Value treeValue, boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener,
      SaveRequest saveRequest)
      throws ScriptException {
    // Handle the case where this is a reaction-array.
    if (treeValue.getValue() instanceof ReactionTree[]) {
      // Each reaction in the array is activated in order, and the results are condensed into one
      // list value using the stored context.
      ReactionTree[] reactions = (ReactionTree[]) treeValue.getValue();
      int length = reactions.length;

      Value[] reactionValues = new Value[length];
      for (int i = 0; i < length; i++) {
        reactionValues[i] =
            reactions[i].activate(currentSaveRequestNotNull, localSideEffectListener, saveRequest).getValue();
      }
      return Condense.condenseList(reactionValues, context);
    } else {
      // Handle the case where this is a reaction. Activate it and grab its value.
      ReactionTree reaction = (ReactionTree) treeValue.getValue();
      return (reaction.activate(currentSaveRequestNotNull, localSideEffectListener, saveRequest)).getValue();
    }
  }

  private String getFunctionName() {
    return "chainReaction";
  }

  public ReactionTree copyForMetricsCapture(String metricsLabel) {
    // Returns a copy with metrics capture on under the given label.
    return new ChainReactionTree(this, true, metricsLabel);
  }

  @Override
  protected Value evalSaveValue(boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {
    // The save value of this tree is the tree itself, wrapped as a REACTION_TREE value.
    return Type.REACTION_TREE.valueOf(this);
  }

  @Override
  public ReactionTree copyWithSaveValue(Value assignValue) {
    // Builds a fresh tree with a save context derived from the assign value, keeping the body,
    // source, keywords and metrics settings.
    AppianScriptContext saveContext = createSaveContext(context, assignValue);
    return new ChainReactionTree(evalPath, saveContext, getBody(), source, keywords, captureMetrics, metricsLabel);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Shows a fixed label instead of the parameter expressions.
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
