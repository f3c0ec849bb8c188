/*
 * Evaluates an expression while a collector records its local-variable assignments, then writes a
 * summary dictionary into a variable and returns the expression's own value. An optional third
 * argument can turn collection off; in that case only the expression is evaluated, the target is
 * never checked or written, and the prefix is never read. An optional fourth argument gives the
 * collector a metric prefix. The summary holds the sorted info list limited by the row limit, the
 * truncated count, the row limit itself, and flags for load-with and looping variables. Evaluation
 * with pre-evaluated values is refused because the target has to stay an unevaluated variable
 * tree.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalVariablesCollector;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects local variable information while evaluating the provided
 * tree and assigns the results to the reference given as second parameter.
 */
public class CollectLocalVariablesInfo extends SpecialFunction {

  public static final String FN_NAME = "collectLocalVariablesInfo";
  /**
   * Registered in the SYS domain, unlike functions registered under FN.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Keys of the dictionary written to the target variable, read back by whatever reads that
   * variable.
   */
  private static final String INFO_LIST_KEY = "infoList";
  private static final String TRUNCATED_COUNT_KEY = "truncatedCount";
  private static final String HAS_LOAD_WITH_KEY = "hasLoadWith";
  private static final String HAS_LOOPING_VARS_KEY = "hasLoopingVariables";
  private static final String ROW_LIMIT_KEY = "rowLimit";

  /**
   * Gives the parser a way to create empty or fully specified nodes.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new CollectLocalVariablesInfo();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new CollectLocalVariablesInfo(source, id, args);
      }

    };
  }

  public CollectLocalVariablesInfo() {
    // The function name serves as the source text, and the argument list starts empty.
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public CollectLocalVariablesInfo(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private CollectLocalVariablesInfo(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected CollectLocalVariablesInfo(CollectLocalVariablesInfo copy, Type castType) {
    super(copy, castType);
  }

  private CollectLocalVariablesInfo(CollectLocalVariablesInfo copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public CollectLocalVariablesInfo withChildren(Tree[] body) {
    return new CollectLocalVariablesInfo(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns this node unchanged when the cast type already matches.
    if (sameCastType(castType)) {
      return this;
    }
    return new CollectLocalVariablesInfo(this, castType);
  }

  /**
   * @param evalPath Path/breadcrumbs to this evaluation.
   * @param context  Context contains reference to rule engine
   * @param body     body[0] is the tree which will be evaluated
   * body[1] is the referable that the local variable info will be written to
   * body[2] is optional, if included and the initial value is true, local variable info will be collected
   * body[3] is optional, the product metric prefix passed to the collector
   *
   * @return The initial value of tree.eval()
   */
  @Override
  protected <T> Value<T> eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {

    // Accepts two to four arguments: the expression, the target, the optional condition and the
    // optional prefix.
    ParameterCountException.check(body, 2, 4);
    Tree evaluable = body[0];
    Tree infoTarget = body[1];
    if (body.length > 2) {
      Tree collectWhen = body[2];
      // The condition is evaluated before the expression itself; booleanValue decides whether any
      // collecting happens.
      final boolean shouldCollect = collectWhen.eval(evalPath.addPosition(2), context).booleanValue();
      if (!shouldCollect) {
        // On this early return the second argument is not checked, so a non-variable target goes
        // unnoticed when collection is off.
        return evaluable.eval(evalPath.addPosition(0), context);
      }
    }
    // With no fourth argument the collector gets an empty prefix.
    String productMetricPrefix = "";
    if (body.length > 3) {
      Tree productMetricPrefixTree = body[3];
      // The prefix is whatever text the fourth argument's value converts to.
      productMetricPrefix = productMetricPrefixTree.eval(evalPath.addPosition(3), context).toString();
    }

    // The check is made on the unevaluated tree and before the expression runs, so a bad target
    // fails without evaluating anything.
    if (!(infoTarget instanceof ReferableProvider)) {
      throw new ParseTreeException("Expected second parameter to be a variable but received: " + infoTarget).inSpan(this).inFunction(FN_ID);
    }
    // The reference points to the target at path position 1, so the assignment below writes into
    // that variable in this context.
    final ContextReference infoTargetRef = new ContextReference((ReferableProvider)infoTarget, context, evalPath.addPosition(1));
    final LocalVariablesCollector localVariablesCollector = new LocalVariablesCollector(productMetricPrefix);
    // Attaching the collector as the let-assignment handler on this path is what lets it see every
    // local assignment made while the expression evaluates.
    final Value<T> result = evaluable.eval(evalPath.addPosition(0).letAssignmentHandler(localVariablesCollector), context);
    // The row limit comes from configuration and is reported back in the summary, so readers can
    // see what limit applied.
    final int rowLimit = context.getExpressionEnvironment().getSettingsProvider().getSailConfiguration().getLocalVariableValuesRowLimit();
    // The list is built with the row limit and the context locale; items beyond the limit are
    // reflected in the truncated count read next.
    final ImmutableDictionary[] newInfoList = localVariablesCollector.getSortedInfoList(rowLimit, context.getLocale());
    final int truncatedCount = localVariablesCollector.getTruncatedCount();
    final boolean hasLoadWith = localVariablesCollector.hasLoadWith();
    final boolean hasLoopingVariables = localVariablesCollector.hasLoopingVariables();

    final Value<ImmutableDictionary[]> newInfoValue = Type.LIST_OF_MAP.valueOf(newInfoList);
    final Value<Integer> truncatedCountValue = Type.INTEGER.valueOf(truncatedCount);
    final Value<Integer> rowLimitValue = Type.INTEGER.valueOf(rowLimit);
    // The flags are stored as the shared TRUE and FALSE values, which are typed as integers.
    final Value<Integer> hasLoadWithValue = hasLoadWith ? Value.TRUE : Value.FALSE;
    final Value<Integer> hasLoopingVariablesValue = hasLoopingVariables ? Value.TRUE : Value.FALSE;

    Map<String, Value> localVarsInfoMap = new HashMap<String, Value>();
    localVarsInfoMap.put(INFO_LIST_KEY, newInfoValue);
    localVarsInfoMap.put(TRUNCATED_COUNT_KEY, truncatedCountValue);
    localVarsInfoMap.put(ROW_LIMIT_KEY, rowLimitValue);
    localVarsInfoMap.put(HAS_LOAD_WITH_KEY, hasLoadWithValue);
    localVarsInfoMap.put(HAS_LOOPING_VARS_KEY, hasLoopingVariablesValue);
    // Five entries go into a mutable map that is then wrapped in an ImmutableDictionary and stored
    // as a single map value.
    final Value<ImmutableDictionary> localVariablesInfo = Type.MAP.valueOf(ImmutableDictionary.of(localVarsInfoMap));

    // The target is written only after the expression has finished, so the variable receives
    // nothing if evaluation throws.
    infoTargetRef.setValue(localVariablesInfo, false, null, null);

    // The caller gets the expression's value; the summary reaches it only through the target
    // variable.
    return result;
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node with the given lexical path and context, keeping source, id and arguments.
    return new CollectLocalVariablesInfo(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Values computed in advance would lose the variable reference and the collector hook, so this
    // entry point always throws.
    throw new ParseTreeException("Cannot evaluate with pre-evaluated parameters").inSpan(this).inFunction(FN_ID);
  }
}
