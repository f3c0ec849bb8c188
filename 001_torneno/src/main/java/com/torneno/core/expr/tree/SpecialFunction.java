package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.CalledParameters;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.FunctionCallProductMetricService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * SpecialFunction defines the interface for any Script function that must specifically handle special logic outside of
 * the general function invocation structure.
 */
public abstract class SpecialFunction extends TreeEvaluable {

  /**
   * Shared by all instances and parsed lazily. Racing threads may each parse and assign it, so
   * callers must not depend on getting the identical tree instance.
   */
  private static volatile Tree nullTree;
  private final AtomicReference<Id> metricsIdRef;

  protected SpecialFunction(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);

    // Starts empty; getMetricsId fills it on first use.
    this.metricsIdRef = new AtomicReference<>();
  }

  protected SpecialFunction(SpecialFunction copy, Type castType) {
    super(copy, castType);

    // Copies carry over any metrics id the source already resolved, but in a new reference, so a
    // later update to one does not reach the other.
    this.metricsIdRef = new AtomicReference<>(copy.metricsIdRef.get());
  }

  protected SpecialFunction(SpecialFunction copy, Tree[] body) {
    super(copy, body);

    this.metricsIdRef = new AtomicReference<>(copy.metricsIdRef.get());
  }

  public boolean supportsDuplicateKeywords() {
    return false;
  }

  @Override
  public boolean supportsReferences() {
    return false;
  }

  @Override
  public boolean isSystemOnly() {
    return true;
  }

  /**
   * Retrieve the metrics ID for this function.
   *
   * @param supplier {@link Supplier} generating the id for the function instance. Several threads evaluating the same
   *     {@link SpecialFunction} instance may all execute the supplier, but only the first set metricsId is kept.
   * @return The metrics id for this function.
   */
  public Id getMetricsId(Supplier<Id> supplier) {
    // Once non-null, the stored id never changes. A supplier that returns null leaves the slot
    // empty, so the next call runs the supplier again.
    return metricsIdRef.updateAndGet(id -> id != null ? id : supplier.get());
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    super.discover(bindings);
    // Special functions are registered as evaluables without analysis results.
    bindings.evaluable(
        id,
        null,
        TokenText.getLine(source));
  }

  @Override
  protected final Value eval0(
      EvalPath evalPath,
      AppianScriptContext context)
      throws ScriptException {
    Tree[] body = getBody();

    FunctionCallProductMetricService functionCallProductMetricService = context.getExpressionEnvironment().getFunctionCallProductMetricService();
    // The call is counted before evaluation, so a call whose evaluation throws is still counted.
    // Both the context flag and the service must allow capture.
    if (context.areFunctionCallProductMetricsEnabled() && functionCallProductMetricService.shouldCaptureProductMetrics()) {
      Id metricsId = getQualifiedId();
      functionCallProductMetricService.countFunctionCall(metricsId.getName(), isSystemOnly(), evalPath.isInsideSysRule(),
          CalledParameters.construct(body.length, getKeywords(), getExpectedKeywords(),
              supportsDynamicKeywords()));
    }

    // Only eval itself is timed, not the metric counting above. If eval throws, the resource-bound
    // category is not updated.
    long startTime = System.nanoTime();

    Value result = eval(evalPath, context, body);

    long totalTime = System.nanoTime() - startTime;

    ResourceBoundCategory.determineIfResourceBoundCategoryShouldChange(context, totalTime, evalPath, getResourceBoundCategory());

    return result;
  }

  /**
   * This gets used by SpecialFunctions that have keyword parameters that must be in a specific order. If no keywords
   * were given, this returns the body unchanged; otherwise it returns the body reordered to match
   * getExpectedKeywords(), which must then be non-empty.
   */
  protected Tree[] reorderKeywords(Tree[] body) throws ScriptException {
    String[] actualKeywords = getKeywords();

    // Null means no keywords were used, so the positional body is returned as is.
    if (actualKeywords == null) {
      return body;
    }

    String[] expectedKeywords = getExpectedKeywords();
    // This is checked only once keywords are present, so positional calls work without an
    // override.
    if (expectedKeywords == null || expectedKeywords.length == 0) {
      throw new IllegalStateException("Subclasses of SpecialFunction must implement getExpectedKeyWords() to support use of reorderKeywords(body)");
    }

    // The result always has one slot per expected keyword. Example: expected [a, b, c] and actual
    // [c, a] give [a's tree, the omitted-keyword tree for b, c's tree]. Actual keywords not in the
    // expected list are dropped.
    Tree[] reorderedKeywordTrees = new Tree[expectedKeywords.length];
    for (int i = 0 ; i < expectedKeywords.length ; i++) {
      reorderedKeywordTrees[i] = getKeywordTree(expectedKeywords[i], actualKeywords, body);
    }
    return reorderedKeywordTrees;
  }

  /**
   * Get a {@code String[]} of an ordered list of expected keywords
   */
  protected String[] getExpectedKeywords() {
    return null;
  }

  /**
   * Returns the tree used in place of an expected keyword that was omitted; by default a parsed {@code fn!null()}.
   */
  protected Tree getTreeForOmittedKeyword(String keyword) throws ScriptException {
    if (nullTree != null) {
      return nullTree;
    }
    nullTree = ParseFactory.create("fn!null()").getParseTree();

    return nullTree;
  }

  private Tree getKeywordTree(String expectedKeyword, String[] actualKeywords, Tree[] actualKeywordTrees) throws ScriptException {
    // Keywords match case-insensitively, and the first match wins if a keyword repeats.
    for (int i = 0 ; i < actualKeywords.length ; i++) {
      if (actualKeywords[i].equalsIgnoreCase(expectedKeyword)) {
        return actualKeywordTrees[i];
      }
    }
    return getTreeForOmittedKeyword(expectedKeyword);
  }

  /**
   * Get implicit {@link Tree} usage as a mapping where key is a function parameter metaName, and value is a {@code Set}
   * of {@link Id}s bound to values castable to that parameter.
   *
   * @return A {@code Map} of parameter metaName to {@code Set} of implicitly referenced {@link Id}s; empty by default.
   */
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    return Collections.emptyMap();
  }

  /**
   * Get implicit {@link Id} bindings to be used for a {@link SpecialFunction} input.
   *
   * @param inputName Input metaName for analysis.
   * @return A {@code Set} of {@link Id}s which exists in scope to the target
   * {@link SpecialFunction}.
   */
  public Set<Id> getImplicitBindingsForInput(String inputName) {
    return Collections.emptySet();
  }

  /**
   * Get implicit {@link Id} bindings to be used for a {@link SpecialFunction} input.
   *
   * @param inputIndex Input index for analysis.
   * @return A {@code Set} of {@link Id}s which exists in scope to the target
   * {@link SpecialFunction}.
   */
  public Set<Id> getImplicitBindingsForInput(int inputIndex) {
    return Collections.emptySet();
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  /**
   * SpecialFunctions are not Rules, and thus do not have Parameters; this always throws.
   *
   * @param ruleResolver A function to resolve references for a given, relatively qualified rule id.
   */
  @Override
  public Id[] getParameterIds(Function<Id, Rule> ruleResolver) {
    // The checked exception is wrapped, so callers receive a RuntimeException whose cause holds
    // the message.
    try {
      throw new NotImplementedException("getParameterIds() is not implemented");
    } catch (NotImplementedException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public boolean supportsEvaluableInvocation() {
    return true;
  }

  private static class NotImplementedException extends Exception {
    NotImplementedException(String message) {
      super(message);
    }

    NotImplementedException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
