/*
 * Base node of an expression parse tree. Each node holds its child nodes, its source token text
 * and the lexical path and context it was built in. Evaluation runs bottom-up: the public eval
 * checks abort and timeout metrics, records coverage and debugger hooks, then eval0 evaluates the
 * children through evalChildren and passes their values to the subclass's abstract eval(Value[]).
 * Failures are tagged with the node's span and child position, and stack traces may get expression
 * call-site frames placed before the Java frames. The same child array drives span calculation,
 * string and token rendering with leading and trailing comment deques, structure analysis,
 * variable discovery, visitor traversal and a cached resource-bound category.
 */
package com.torneno.core.expr;

import com.torneno.common.monitoring.MemoryPressureComponentMonitor;
import com.torneno.core.Structure;
import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.StackFramesForLoggingService;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.Deferred;
import com.torneno.core.expr.tree.IsLiteral;
import com.torneno.core.expr.tree.ParseModelTokenCollection;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.structure.StructureValue;
import com.torneno.coverage.controllers.CodeCoverageController;
import com.torneno.debugger.DebuggerService;
import com.torneno.exceptions.InsufficientResourceException;
import com.torneno.suiteapi.common.TestLocation;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structural fields (children, source, cast type, lexical path and context) are final. The comment
 * deques, let-binding id, resource-bound category, discovered variables and memoized split-point
 * config are filled in later. Subclasses produce changed copies through withCastType and
 * withChildren rather than mutating a node.
 */
public abstract class Tree implements ExpressionRuntimeException.SpanProvider, Deferred, Schedulable, SplitPointConfigMemoizer,
    CapableOfCreatingCallSiteInfo {
  /**
   * Initial capacity for the leading and trailing token deques, which are created only when the
   * first token is added.
   */
  private static final int DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE = 3;

  private static final Logger LOG = LoggerFactory.getLogger(Tree.class);
  /**
   * Used as the class name of a synthetic frame that addSailStackToException inserts between the
   * expression frames and the original Java frames.
   */
  static final String SAIL_STACK_TRACE_SEPARATOR = "______________________________SAIL_TO_JAVA_BOUNDARY______________________________";

  private final Tree[] body;
  /**
   * Counts every descendant, not just direct children, and is fixed at construction because the
   * children array is final.
   */
  private final int subTreeCount;
  protected final TokenText source;
  /**
   * Extra tokens rendered before this node's own tokens; stays null until one of the *Beginning
   * methods adds one.
   */
  protected Deque<TokenText> prependSource;
  /**
   * Extra tokens rendered after the node's body; stays null until one of the *Ending methods adds
   * one.
   */
  protected Deque<TokenText> appendSource;
  private Id letBindingId;
  private final Type castType;
  /**
   * Null until first computed; holds ResourceBoundCategory.CALCULATING while a computation is in
   * progress.
   */
  private ResourceBoundCategory resourceBoundCategory;
  private final EvalPath lexicalEvalPath;
  private final AppianScriptContext lexicalContext;
  /**
   * Lazily filled by getVariables and then reused.
   */
  private Set<Discovery.VariableInfo> variables;
  /**
   * Holds null or SplitPointConfig.CHANGED when a config must be (re)computed; any other value is
   * returned as is.
   */
  private final AtomicReference<SplitPointConfig> memoizedSplitPointConfig = new AtomicReference<>();

  /**
   * Builds a node with no cast type; a null entry in body makes countSubNodes throw
   * IllegalStateException.
   */
  public Tree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
              TokenText source, Tree... body) {
    this(lexicalEvalPath, lexicalContext, source, null, body);
  }

  protected Tree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
                 TokenText source, Type castType, Tree... body) {
    this.castType = castType;
    this.source = source;
    this.body = body;
    this.subTreeCount = countSubNodes(body);
    this.lexicalEvalPath = lexicalEvalPath;
    this.lexicalContext = lexicalContext;
  }

  /**
   * Copies with a new cast type while sharing the same children array and the same comment deque
   * objects, so tokens added to either node's deques show up in both. The resource-bound category,
   * variables and split-point config are not copied and start empty.
   */
  protected Tree(Tree copy, Type castType) {
    this.castType = castType;
    this.source = copy.source;
    this.body = copy.body;
    this.subTreeCount = copy.getSubTreeCount();
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
    this.prependSource = copy.prependSource;
    this.appendSource = copy.appendSource;
    this.letBindingId = copy.letBindingId;
  }

  /**
   * Copies with new children and recounts descendants; the cast type, source, lexical data,
   * let-binding id and comment deques are shared with the original.
   */
  protected Tree(Tree copy, Tree[] body) {
    this.body = body;
    this.subTreeCount = countSubNodes(body);
    this.castType = copy.castType;
    this.source = copy.source;
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
    this.prependSource = copy.prependSource;
    this.appendSource = copy.appendSource;
    this.letBindingId = copy.letBindingId;
  }

  /**
   * Each child adds one for itself plus its own descendant count. Example: two leaf children and
   * one child with a single leaf child give (1+0)+(1+0)+(1+1)=4. A null or empty array gives 0.
   */
  private static int countSubNodes(Tree[] body) {
    if ((body == null) || (body.length == 0)) {
      return 0;
    }
    int count = 0;
    for (int i = 0; i < body.length; i++) {
      Tree child = body[i];
      if (child == null) {
        throw new IllegalStateException("Child at body[" + i + "] is null");
      }
      count+=(1+child.getSubTreeCount());
    }
    return count;
  }

  public abstract Tree withCastType(Type castType);

  public abstract Tree withChildren(Tree[] children);

  /**
   * The == test covers the case where both values are null; otherwise a null argument never
   * matches a non-null field.
   */
  protected boolean sameCastType(Type castType) {
    // intentional identity comparison, the null is a shared value.
    return (castType == this.castType) || ((castType != null) && castType.equals(this.castType));
  }

  public Type getCastType() {
    return this.castType;
  }

  public TokenText getSource() {
    return this.source;
  }

  /**
   * Combines the line and character range derived recursively from this node and all of its
   * descendants.
   */
  @Override
  public ExpressionRuntimeException.Span getSpan() {
    return new ExpressionRuntimeException.Span(getSpanLine(), getSpanBegin(), getSpanEnd());
  }

  /** Returns the absolute character position where this expression begins. */
  public int getSpanBegin() {
    // Without source the start is Integer.MAX_VALUE so that any child's position wins the min. A
    // node with neither source nor children therefore reports Integer.MAX_VALUE.
    int begin = (source != null) ? source.getBeginIndex() : Integer.MAX_VALUE;
    Tree[] body = getBody();
    if (body != null && body.length > 0) {
      // Example: source starting at 10 with children starting at 4 and 12 gives 4.
      for (Tree check : body) {
        if (check != null)
          begin = Math.min(begin, check.getSpanBegin());
      }
    }
    return begin;
  }

  public int getSpanEnd() {
    // Mirrors getSpanBegin: Integer.MIN_VALUE as the seed lets any child's end win the max.
    int end = (source != null) ? source.getEndIndex() : Integer.MIN_VALUE;
    Tree[] body = getBody();
    if (body != null && body.length > 0) {
      for (Tree check : body) {
        if (check != null)
          end = Math.max(end, check.getSpanEnd());
      }
    }
    return end;
  }

  /**
   * Returns the earliest line belonging to this expression.
   */
  public int getSpanLine() {
    int line = (source != null) ? source.getLine() : Integer.MIN_VALUE;
    int begin = line, end = line;
    Tree[] body = getBody();
    if (body != null && body.length > 0) {
      for (Tree check : body) {
        if (check != null) {
          int spanLine = check.getSpanLine();
          begin = Math.min(begin, spanLine);
          end = Math.max(end, spanLine);
        }
      }
      return (begin >= 0) ? begin : end;
    }
    return line;
  }

  /**
   * Returns the internal array itself, so writing into it changes this node's children.
   */
  public Tree[] getBody() {
    return body;
  }

  // /////////////////////////////////////////////////////////////////
  // Source/Metadata Access
  // /////////////////////////////////////////////////////////////////
  public void prependBeginning(TokenText tokenText) {
    // Adds to the front of the leading deque, so a later call here places its token before earlier
    // ones.
    if (prependSource == null)
      prependSource = new ArrayDeque<>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    prependSource.addFirst(tokenText);
  }

  /**
   * Adds to the end of the leading deque, directly before the node's base tokens.
   */
  public void appendBeginning(TokenText tokenText) {
    if (prependSource == null)
      prependSource = new ArrayDeque<>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    prependSource.addLast(tokenText);
  }

  /**
   * Adds to the front of the trailing deque, directly after the body.
   */
  public void prependEnding(TokenText tokenText) {
    if (appendSource == null)
      appendSource = new ArrayDeque<>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    appendSource.addFirst(tokenText);
  }

  /**
   * Adds to the end of the trailing deque, making it the last token rendered for this node.
   */
  public void appendEnding(TokenText tokenText) {
    if (appendSource == null)
      appendSource = new ArrayDeque<>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    appendSource.addLast(tokenText);
  }

  /**
   * Adds every token of the collection, in its iteration order, to the end of the trailing deque.
   */
  public void appendEnding(TokenCollection tokenDeque) {
    if (appendSource == null)
      appendSource = new ArrayDeque<>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    appendSource.addAll(tokenDeque);
  }

  // /////////////////////////////////////////////////////////////////
  // Evaluation
  // /////////////////////////////////////////////////////////////////

  public final <T> Value<T> eval(final EvalPath evalPath, final AppianScriptContext context, AppianScriptContext letBindingContext)
      throws ScriptException {
    EvaluationResultHandler evalResultHandler = evalPath.getEvaluationResultHandler();
    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    DebuggerService debuggerService = expressionEnvironment.getDebuggerService();
    CodeCoverageController codeCoverageController = expressionEnvironment.getCodeCoverageController();
    // store any coverage information for an expression tree
    codeCoverageController.storeCoverageInfoForLine(this, context);
    debuggerService.checkForAndExecuteDebuggerActions(this, context, evalPath);
    if (evalResultHandler == null) {
      return evalWrapped(evalPath, context, letBindingContext);
    }
    try {
      Value<T> result = evalWrapped(evalPath, context, letBindingContext);
      evalResultHandler.onEvalSuccessful(this, evalPath, result);
      return result;
    } catch (Throwable e) {
      evalResultHandler.onEvalFailure(this, evalPath, e);
      throw e;
    }
  }

  /**
   * The default ignores the let-binding context; subclasses that bind variables can override this
   * to use it.
   */
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext) throws ScriptException {
    return eval0(evalPath, context);
  }

  /**
   * Steps run in a fixed order. If the evaluation was aborted, the default error value is returned
   * and nothing is evaluated. Interruptible nodes then check the timeout. Coverage and debugger
   * hooks run before eval0. A SignalError is rethrown untouched, while any other throwable goes
   * through stack enrichment before being rethrown.
   */
  @Override
  public final <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Optional<PerEvaluationEvaluationMetrics> optionalMetrics = context.getAppianTopParent().getEvaluationMetrics();
    if (optionalMetrics.isPresent()) {
      PerEvaluationEvaluationMetrics metrics = optionalMetrics.get();
      if (metrics.isAborted())
        return InsufficientResourceException.DEFAULT_ERROR_VALUE;
      if (isInterruptible()) {
        CallSiteInfo callSiteInfo = createCallSiteInfo(context, evalPath);
        metrics.checkTimeout(context.isSailEvaluation(), callSiteInfo);
      }
    }
    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    CodeCoverageController codeCoverageController = expressionEnvironment.getCodeCoverageController();
    // store any coverage information for an expression tree
    codeCoverageController.storeCoverageInfoForLine(this, context);
    EvaluationResultHandler evalResultHandler = evalPath.getEvaluationResultHandler();
    DebuggerService debuggerService = expressionEnvironment.getDebuggerService();
    debuggerService.checkForAndExecuteDebuggerActions(this, context, evalPath);
    try {
      if (evalResultHandler == null) {
        return eval0(evalPath, context);
      }
      try {
        Value<T> result = eval0(evalPath, context);
        evalResultHandler.onEvalSuccessful(this, evalPath, result);
        return result;
      } catch (Throwable e) {
        evalResultHandler.onEvalFailure(this, evalPath, e);
        throw e;
      }
    } catch (SignalError e) {
      throw e;
    } catch (Throwable e) {
      // Each ancestor on the unwind path reaches this catch as the same exception propagates,
      // which is why enrichment checks hasExceptionBeenEnriched before acting.
      enrichRootCauseExceptionWithSailStack(e, evalPath, context);
      throw e;
    }
  }

  /**
   * Enrichment is skipped in test code, for OutOfMemoryError, when the configured threshold is
   * negative, or when this exception was already handled. Any failure while enriching is logged
   * and turns enrichment off for the top-level context; the original exception is still rethrown
   * by the caller.
   */
  private void enrichRootCauseExceptionWithSailStack(Throwable e, EvalPath evalPath, AppianScriptContext context) {
    int enrichExceptionMaxHeapThreshold = context.getAppianTopParent().getEnrichExceptionMaxHeapThreshold();

    if (TestLocation.isInTestCode() || e instanceof OutOfMemoryError
        || enrichExceptionMaxHeapThreshold < 0
        || context.hasExceptionBeenEnriched(e)) {
      return;
    }

    try {
      ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
      EvaluationStatusService evaluationStatusService = expressionEnvironment.getEvaluationStatusService();
      String esId = evaluationStatusService.getEsIdByContextId(context.getId());

      // A missing status id stops enrichment unless the environment explicitly allows null ids;
      // when allowed, the separator frame reads "esId=null".
      if (esId == null) {
        if (!expressionEnvironment.allowsNullEsIdsInStackEnrichment()) {
          return;
        }
      }

      MemoryPressureComponentMonitor heapSpaceMonitor = expressionEnvironment.getHeapSpaceMonitor();
      if (heapSpaceMonitor == null) {
        return;
      }

      // The threshold is a percentage of heap. With a threshold of 80 and 85 percent used,
      // enrichment is switched off for the rest of this evaluation instead of building extra
      // frames.
      if (heapSpaceMonitor.getPercentHeapUsed() > enrichExceptionMaxHeapThreshold) {
        LOG.warn("Heap usage was too high to further enrich the evaluation error");
        context.getAppianTopParent().disableExceptionEnrichment();
      } else {
        addSailStackToException(e, expressionEnvironment, context, evalPath, esId);
      }
    } catch (Throwable weMadeThingsWorse) {
      LOG.error("Failed to attach SAIL stack data to an exception", weMadeThingsWorse);
      context.getAppianTopParent().disableExceptionEnrichment();
    }
  }

  /**
   * Rebuilds the trace as expression frames, then one separator frame carrying the status id as
   * its method name, then at most javaStackLimit of the original Java frames.
   */
  private void addSailStackToException(Throwable t, ExpressionEnvironment expressionEnvironment,
      AppianScriptContext context, EvalPath evalPath, String esId) {
    StackTraceElement[] sailStackElementsArr = getSailStack(expressionEnvironment, context, evalPath);

    List<StackTraceElement> sailStackElements = new ArrayList<StackTraceElement>(Arrays.asList(sailStackElementsArr));
    sailStackElements.add(new StackTraceElement(SAIL_STACK_TRACE_SEPARATOR, "esId=" + esId, null, -1));

    List<StackTraceElement> javaStackElements = Arrays.asList(t.getStackTrace());
    PortableSailConfiguration sailConfiguration = expressionEnvironment.getSettingsProvider().getSailConfiguration();

    int javaStackLimit = sailConfiguration.getJavaStackLimit();

    // Example: a limit of 50 with 200 Java frames keeps only the first 50, the frames nearest the
    // throw point. A limit of 0 keeps none.
    if (javaStackLimit < javaStackElements.size()) {
      javaStackElements = javaStackElements.subList(0, javaStackLimit);
    }

    sailStackElements.addAll(javaStackElements);
    // Replaces the exception's own trace, so later logging of it shows the combined frames.
    t.setStackTrace(sailStackElements.toArray(new StackTraceElement[0]));
  }

  private StackTraceElement[] getSailStack(ExpressionEnvironment expressionEnvironment, AppianScriptContext context, EvalPath evalPath) {
    this.getSource();
    // The frames come from the monitoring service based on the call-site context, path and this
    // node's line number.
    CallSiteInfo callSiteInfo = createCallSiteInfo(context, evalPath);
    StackFramesForLoggingService stackFramesForLoggingService = expressionEnvironment.getExpressionsMonitor().getStackFramesForLoggingService();
    return stackFramesForLoggingService.getStackTrace(callSiteInfo);
  }

  @Override
  public CallSiteInfo createCallSiteInfo(AppianScriptContext context, EvalPath evalPath) {
    // A node without source reports line -1.
    int lineNumber = getLineNumber();
    return new CallSiteInfo(context, evalPath, lineNumber);
  }

  /**
   * Null-tolerant helper: a null tree yields a null call site instead of throwing.
   */
  public static CallSiteInfo createCallSiteInfo(Tree tree, AppianScriptContext context, EvalPath evalPath) {
    if (tree == null) {
      return null;
    }
    return tree.createCallSiteInfo(context, evalPath);
  }

  /**
   * Get the line number for use in creating CallSiteInfo objects
   */
  private int getLineNumber() {
    TokenText source = getSource();
    return source == null ? -1 : source.getLine();
  }

  // note: This isn't abstract since leaf types don't have any children and therefore don't need to define
  // this. Other types can either define this override or call super.eval0(evalPath, context).
  protected Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Times the evaluation of the children plus the combine step and passes the elapsed
    // nanoseconds, with the current (possibly null) category, to ResourceBoundCategory so it can
    // revise the category.
    long startTime = System.nanoTime();
    Value result = eval(evalPath, context, body);
    long totalTime = System.nanoTime() - startTime;
    ResourceBoundCategory.determineIfResourceBoundCategoryShouldChange(context, totalTime, evalPath, resourceBoundCategory);
    return result;
  }

  /**
   * Same success and failure notification as the other eval entry points, wrapped around child
   * evaluation and combining.
   */
  public final <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    EvaluationResultHandler evalResultHandler = evalPath.getEvaluationResultHandler();
    if (evalResultHandler == null) {
      return evalWrapped(evalPath, context, body);
    }
    try {
      Value<T> result = evalWrapped(evalPath, context, body);
      evalResultHandler.onEvalSuccessful(this, evalPath, result);
      return result;
    } catch (Throwable e) {
      evalResultHandler.onEvalFailure(this, evalPath, e);
      throw e;
    }
  }

  /**
   * Expression errors gain this node's span. Other checked and runtime exceptions are wrapped in a
   * script exception tagged with the span, keeping the cause's message only when it is non-empty.
   * Errors that are not Exceptions pass through unwrapped.
   */
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    try {
      return eval(evalPath, context, evalChildren(evalPath, context, body));
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this);
    } catch (Exception e) {
      String message = e.getMessage();
      if ((message != null) && (message.length() > 0)) {
        throw new AppianScriptException(e.getMessage(), e).inSpan(this);
      }
      throw new AppianScriptException(e).inSpan(this);
    }
  }

  /**
   * Default implement -- call eval.
   */
  public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext, Id targetVar, Tree[] body)
      throws ScriptException {
    return eval(evalPath, context);
  }

  /**
   * Default implement -- call evalChildren0.
   */
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return evalChildren0(evalPath, context, body);
  }

  /**
   * A null body yields a null value array for the combine step. Otherwise children are evaluated
   * left to right, each with the path extended by its index.
   */
  private Value[] evalChildren0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    if (body == null) {
      return null;
    }
    int length = body.length;
    Value[] r = new Value[length];
    for (int i = 0; i < length; i++) {
      r[i] = evalChild(evalPath, context, body[i], i);
    }
    return r;
  }

  /**
   * Results are dereferenced unless this node declares supportsReferences. Failures record this
   * node's span and the child's 1-based position: the third child (index 2) is reported as
   * position 3.
   */
  private Value evalChild(EvalPath evalPath, AppianScriptContext context, Tree child, int index) throws ScriptException {
    try {
      Value result = child.eval(evalPath.addPosition(index), context);
      if (!supportsReferences()) {
        result = result.dereference();
      }
      return result;
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inTree(this, index + 1);
    }
  }

  /**
   * Override to receive child results without dereferencing.
   */
  public boolean supportsReferences() {
    return false;
  }

  /**
   * The idea here is that the evalChildren method will do a bottom up evaluation of the parse tree and pass in the
   * results in "body"
   */
  protected abstract Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException;

  // /////////////////////////////////////////////////////////////////
  // Stringification
  // /////////////////////////////////////////////////////////////////

  public StringBuilder appendIsolatedString(StringBuilder sb, boolean includeComments) {
    TokenCollection tc = new ParseModelTokenCollection();
    appendIsolatedSourceTokens(tc);
    sb.append(tc.toString(includeComments));
    return sb;
  }

  public TokenCollection appendIsolatedSourceTokens(TokenCollection tl) {
    if (prependSource != null) {
      tl.addAll(prependSource);
    }
    appendBaseTokens(tl);
    if (appendSource != null) {
      tl.addAll(appendSource);
    }
    return tl;
  }

  /**
   * Leading-deque comments come first, then the comments attached to the node's own source token.
   */
  public StringBuilder addPrependedComments(StringBuilder sb) {
    if (prependSource != null) {
      for (TokenText tt : prependSource) {
        sb.append(tt.getComments());
      }
    }
    if (source != null) {
      sb.append(source.getComments());
    }
    return sb;
  }

  public StringBuilder addAppendedComments(StringBuilder sb) {
    if (appendSource != null) {
      for (TokenText tt : appendSource) {
        sb.append(tt.getComments());
      }
    }
    return sb;
  }

  /**
   * Final so every node's default string includes comments and both token deques.
   */
  @Override
  public final String toString() {
    return toString(true);
  }

  public String toString(boolean includePrependedTokens, boolean includeAppendedTokens) {
    StringBuilder sb = new StringBuilder();
    appendString(sb, true, includePrependedTokens, includeAppendedTokens);
    return sb.toString();
  }

  public String toString(boolean includeComments) {
    StringBuilder sb = new StringBuilder();
    appendString(sb, includeComments, true, true);
    return sb.toString();
  }

  public void appendString(StringBuilder sb, boolean includeComments) {
    appendString(sb, includeComments, true, true);
  }

  /**
   * Output order is leading tokens, base string, body string and trailing tokens; the two flags
   * only drop the deques, never the base or body text.
   */
  private void appendString(StringBuilder sb, boolean includeComments, boolean includePrependedTokens, boolean includeAppendedTokens) {
    if (prependSource != null && includePrependedTokens) {
      for (TokenText tt : prependSource) {
        sb.append(tt.toString(includeComments));
      }
    }
    appendBaseString(sb, includeComments);
    appendBodyString(sb, includeComments);
    if (appendSource != null && includeAppendedTokens) {
      for (TokenText tt : appendSource) {
        sb.append(tt.toString(includeComments));
      }
    }
  }

  public StringBuilder appendBaseString(StringBuilder sb, boolean includeComments) {
    return sb;
  }

  abstract public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments);

  public abstract void appendBodyTokens(TokenCollection tl, Tree[] body);

  /**
   * Full token list for the subtree, assembled by appendTokens with subclasses adding children
   * through appendBodyTokens.
   */
  public TokenCollection getAllTokens() {
    TokenCollection tl = new TokenCollection();
    appendTokens(tl);
    return tl;
  }

  public void appendTokens(TokenCollection tl) {
    if (prependSource != null) {
      tl.addAll(prependSource);
    }
    appendBaseTokens(tl);
    appendBodyTokens(tl, body);
    if (appendSource != null) {
      tl.addAll(appendSource);
    }
  }

  public void appendBaseTokens(TokenCollection tl) {
  }

  public String getPrependSource() {
    return getPrependedSourceTokens().toString();
  }

  /**
   * Only use this if you want to access the opening comments deque directly.
   *
   * @return deque of opening comments and associated whitespace.
   */
  public Deque<TokenText> getPrependSourceAsDeque() {
    return prependSource;
  }

  /**
   * Leading deque tokens come first, then any tokens the source token carries as prepended;
   * subclasses may override getPrependedBodyTokens to draw on the children.
   */
  public TokenCollection getPrependedSourceTokens() {
    TokenCollection tl = new TokenCollection();
    if (prependSource != null) {
      tl.addAll(prependSource);
    }
    getPrependedBodyTokens(tl, body);
    return tl;
  }

  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    TokenCollection prepended = (this.getSource() == null) ? null : this.getSource().getPrepended();
    if (prepended != null) {
      tl.addAll(prepended);
    }
    return tl;
  }

  public String getAppendSource() {
    return getAppendedSourceTokens().toString();
  }

  /**
   * Only use this if you want to access the closing comments deque directly.
   *
   * @return deque of closing comments and associated whitespace.
   */
  public Deque<TokenText> getAppendSourceAsDeque() {
    return appendSource;
  }

  /**
   * Reverse of the prepended case: the source token's appended tokens come first and the trailing
   * deque last, so the deque stays outermost.
   */
  public TokenCollection getAppendedSourceTokens() {
    TokenCollection tl = new TokenCollection();
    getAppendedBodyTokens(tl, body);
    if (appendSource != null) {
      tl.addAll(appendSource);
    }
    return tl;
  }

  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    TokenCollection appended = (this.getSource() == null) ? null : this.getSource().getAppended();
    if (appended == null) {
      return tl;
    }
    tl.addAll(appended);
    return tl;
  }

  // /////////////////////////////////////////////////////////////////
  // Basic Tree Stuff
  // /////////////////////////////////////////////////////////////////

  /**
   * Returns the data of this tree; by default its body.
   */
  protected Object[] getData() {
    // Defaults to the children array itself, not a copy.
    return getBody();
  }

  /**
   * If this returns true, evaluation checks for a timeout before evaluating this tree.
   */
  protected boolean isInterruptible() {
    return false;
  }

  /**
   * Returns true if this tree is an assignment of some type.
   */
  public boolean isAssigment() {
    return false;
  }

  /**
   * Returns true if this Tree is a literal.
   */
  public boolean isLiteral() {
    // Literal status is decided by the marker interface, not by an override.
    return this instanceof IsLiteral;
  }

  /**
   * Returns true if this Tree is deferred.
   */
  public boolean isDeferred() {
    return false;
  }

  public boolean supportsEvaluableInvocation() {
    return false;
  }

  /**
   * Returns true if this Tree captures a let configuration.
   */
  public boolean isLetConfiguration() {
    return false;
  }

  /**
   * Widens from NumericClass.NON across every value's type; an empty array yields NON, and body
   * must not be null.
   */
  protected NumericClass getNumericClass(Value[] body) {
    NumericClass nc = NumericClass.NON;
    for (Value check : body) {
      nc = nc.widen(check.getType().getNumericClass());
    }
    return nc;
  }

  /**
   * Returns the ID for this Tree, or null if it is not an Id.
   */
  public Id getId() {
    return null;
  }

  public Id getQualifiedId() {
    return getId();
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Analysis methods

  public Structure analyze(StructureBindings bindings) throws ScriptException {
    Structure[] body = analyzeChildren(bindings);
    return analyze(bindings, body);
  }

  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    return analyzeChildren(bindings, getBody());
  }

  /**
   * Calls analyze() on each of the given child trees.
   */
  protected Structure[] analyzeChildren(StructureBindings bindings, Tree... body) throws ScriptException {
    if (body == null) {
      return null;
    }
    int length = body.length;
    Structure[] r = new Structure[length];
    for (int i = 0; i < length; i++) {
      r[i] = body[i].analyze(bindings);
    }
    return r;
  }

  /**
   * Attempts to produce a value Structure by evaluating the given structures. Returns a value
   * structure if it works, null if it fails.
   */
  protected StructureValue analyzeLiteral(StructureBindings bindings, Structure... body) throws ScriptException {
    try {
      if (body == null) {
        return null;
      }
      for (Structure check : body) {
        if (check == null) {
          return null;
        }
        if (!check.isValueOnly()) {
          return null;
        }
      }
      Value[] values = new Value[body.length];
      for (int i = 0; i < body.length; i++) {
        try {
          values[i] = body[i].getValue();
        } catch (IllegalStateException e) {
          return null;
        }
      }
      return new StructureValue(eval(EvalPath.init(), bindings.getAppianScriptContext(), values));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Default implementation of type analysis: the literal structure if one can be produced, otherwise unknown.
   */
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    Structure result = analyzeLiteral(bindings, body);
    if (null != result) {
      return result;
    } else {
      return Structure.unknown();
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Resource discovery methods

  /** Per-node discovery of variables referenced in the tree. */
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    final Tree[] body = getBody();
    if (body == null)
      return;
    for (Tree tree : body) {
      tree.discover(bindings);
    }
  }

  /** Returns true if this tree includes a deferred projector on its immediate branches. */
  public final boolean isProjection() {
    final Tree[] body = this.getBody();
    for (Tree tree : body) {
      if (Projection.isDeferredTree(tree))
        return true;
    }
    return false;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Per-node data methods

  /**
   * Sets the let-binding ID for this Tree.
   */
  final void setLetBindingId(Id letBindingId) {
    this.letBindingId = letBindingId;
  }

  /**
   * Returns the let-binding ID for this Tree, or null if there is none.
   */
  public final Id getLetBinding() {
    return letBindingId;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Expression-binding methods

  @Override
  public final EvalPath getLexicalEvalPath() {
    return lexicalEvalPath;
  }

  @Override
  public final AppianScriptContext getLexicalContext() {
    return lexicalContext;
  }

  /**
   * The deferred copy's cast type is always replaced by the argument, which may be null.
   */
  @Override
  public final Tree defer(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Type castType) {
    return defer0(lexicalEvalPath, lexicalContext).withCastType(castType);
  }

  protected abstract Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext);

  // ///////////////////////////////////////////////////////////////////////////
  // Dump methods

  public void dumpTree() {
    dumpTree(System.out, 0);
  }

  /**
   * Prints a blank line before the root, then two dashes per depth before "> ". A node at depth 2
   * prints "----> " followed by its string form, then each child one level deeper.
   */
  public void dumpTree(PrintStream out, int level) {
    if (level == 0) {
      out.println("");
    }
    for (int i = 0; i < level; i++) {
      out.print("--");
    }
    out.print("> ");
    out.println(toString());
    Tree[] body = getBody();
    if (body != null) {
      for (int i = 0; i < body.length; i++) {
        body[i].dumpTree(out, level + 1);
      }
    }
  }

  /**
   * The given rule is used directly on a cache miss, so no repository lookup by uuid is needed.
   */
  protected static Value getConstantValue(Rule rule, AppianScriptContext context) {
    return getConstantValue(Optional.of(rule), rule.getUuid(), context);
  }

  protected static Value getConstantValue(String ruleUuid, AppianScriptContext context) {
    return getConstantValue(Optional.empty(), ruleUuid, context);
  }

  /**
   * When the repository reports constant domain as unsafe, constant mode is disallowed on the
   * context before any lookup.
   */
  private static Value getConstantValue(Optional<Rule> optionalRule, String ruleUuid, AppianScriptContext context) {
    RuleRepository ruleRepository = context.getExpressionEnvironment().getRuleRepository();
    if (!ruleRepository.isConsDomainConstantModeSafe()) {
      context.disallowConstantMode("consDomain");
    }

    // Cache the constant's value on the top-level context
    AppianScriptContextTop top = context.getAppianTopParent();
    // Values are cached per top-level context under "consValue/" plus the uuid, so repeated
    // references within one evaluation share one lookup.
    String key = "consValue/" + ruleUuid;
    Value value = (Value) top.getCachedObject(key);
    // A stored null looks the same as a miss, so a rule that is not found is looked up again on
    // each call.
    if (value == null) {
      Rule rule = optionalRule.orElseGet(() -> ruleRepository.getRuleByUuid(ruleUuid));
      value = (rule == null) ? null : rule.getValue();
      top.cacheObject(key, value);
    }
    return value;
  }

  /**
   * Once a category exists, the answer may be memoized per context and path. Before that, it falls
   * through to computing the category from the children.
   */
  @Override
  public ResourceBoundCategory getResourceBoundCategory(AppianScriptContext parentContext, EvalPath evalPath) {
    ResourceBoundCategory checkResourceBoundCategory = this.resourceBoundCategory;
    if (checkResourceBoundCategory != null) {
      return ResourceBoundCategory.getResourceBoundCategoryOrMemoized(parentContext, evalPath, this.resourceBoundCategory);
    } else {
      return getResourceBoundCategory();
    }
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    ResourceBoundCategory checkResourceBoundCategory = this.resourceBoundCategory;
    if (checkResourceBoundCategory != null) {
      return this.resourceBoundCategory;
    }
    ResourceBoundCategory calculatedResourceBoundCategory;
    // Marked while calculating so cyclic references return early
    this.resourceBoundCategory = ResourceBoundCategory.CALCULATING;
    try {
      calculatedResourceBoundCategory = this.calculateResourceBoundCategory();
      this.resourceBoundCategory = calculatedResourceBoundCategory;
    } catch (LexException | ParseException e) {
      calculatedResourceBoundCategory = ResourceBoundCategory.NON_IO_BOUND;
    }
    return calculatedResourceBoundCategory;
  }

  /**
   * Override to base the category on something other than the children alone.
   */
  protected ResourceBoundCategory calculateResourceBoundCategory() {
    return getResourceBoundCategory(body);
  }

  // Default implementation ensures all sub trees get called
  private ResourceBoundCategory getResourceBoundCategory(Tree[] trees) {
    return getResourceBoundCategory(trees, ResourceBoundCategory.NON_IO_BOUND);
  }

  /**
   * Categories are folded left to right with combine, so children a, b, c give
   * a.combine(b).combine(c). With no children, or a null array, the default (NON_IO_BOUND from the
   * caller) is returned.
   */
  private ResourceBoundCategory getResourceBoundCategory(Tree[] trees, ResourceBoundCategory defaultResourceBoundCategory) {
    ResourceBoundCategory resourceBoundCategory;
    if (trees != null && trees.length != 0) {
      resourceBoundCategory = null;
      for (Tree tree : trees) {
        ResourceBoundCategory resourceBoundCategoryCheck = tree.getResourceBoundCategory();
        if (resourceBoundCategory == null) {
          resourceBoundCategory = resourceBoundCategoryCheck;
        } else {
          resourceBoundCategory = resourceBoundCategory.combine(resourceBoundCategoryCheck);
        }
      }
      if (resourceBoundCategory != null) {
        return resourceBoundCategory;
      }
    }
    if (defaultResourceBoundCategory == null) {
      throw new NullPointerException("defaultResourceBoundCategory");
    }
    return defaultResourceBoundCategory;
  }

  /** Returns the number of nodes below this one in the sub-tree */
  int getSubTreeCount() {
    return subTreeCount;
  }

  /**
   * Free variables are discovered once with the default domain and then cached on the node.
   */
  public Set<Discovery.VariableInfo> getVariables() {
    if (variables == null) {
      variables = Discovery.discoverFreeVariables(false, null, Domain.DEFAULT, this);
    }
    return variables;
  }

  /**
   * Visits in pre-order: this node, then each child through a child visitor built from the child,
   * its index and its keyword, then post-visit actions. Child results are fed back to the parent
   * visitor. A null child visitor skips that child's whole subtree.
   */
  public final <T> T accept(TreeVisitor<T> treeVisitor) {
    visitSelf(treeVisitor);
    Tree[] treeBody = getBody();
    if (treeBody == null || treeBody.length == 0) {
      performPostVisitActions(treeVisitor);
      return treeVisitor.getResult();
    }
    for (int i = 0; i < treeBody.length; i++) {
      final Tree childTree = treeBody[i];
      String keyword = getKeywordAtChildIndex(i);
      TreeVisitor<T> childTreeVisitor = treeVisitor.createChildVisitor(treeVisitor.createChildTreeContext(childTree, i, keyword));
      if (childTreeVisitor != null) {
        treeVisitor.visitChildResult(childTree.accept(childTreeVisitor));
      }
    }
    performPostVisitActions(treeVisitor);
    return treeVisitor.getResult();
  }

  /**
   * Default has no keywords; subclasses with named arguments can return the keyword for a child
   * position.
   */
  protected String getKeywordAtChildIndex(int i) {
    return null;
  }

  /**
   * Hook so subclasses can change how the node itself is visited.
   */
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }

  /**
   * The fast path avoids the atomic update when a usable config exists. updateAndGet may re-run
   * its function under contention, so the supplier can be called more than once and should have no
   * side effects.
   */
  @Override
  public SplitPointConfig memoizeSplitPointConfig(Supplier<SplitPointConfig> splitPointConfigSupplier) {
    SplitPointConfig memoizedValue = memoizedSplitPointConfig.get();
    if (memoizedValue != null && memoizedValue != SplitPointConfig.CHANGED) {
      return memoizedValue;
    }

    // Keep an existing config unless it is missing or marked CHANGED
    return memoizedSplitPointConfig.updateAndGet(existing -> (existing == null || existing == SplitPointConfig.CHANGED)
        ? splitPointConfigSupplier.get()
        : existing);
  }

  /**
   * Raw access for package code; may return null or SplitPointConfig.CHANGED.
   */
  SplitPointConfig getMemoizedSplitPointConfig() {
    return memoizedSplitPointConfig.get();
  }

}
