/*
 * Defines the abstract node of an expression tree: each node holds its child subtrees, the source
 * token it was parsed from and extra leading and trailing tokens used to rebuild the text.
 * Evaluation runs eval, then eval0, then the body-array eval and evalWrapped; this evaluates the
 * children first and then hands their values to the subclass's abstract eval. Each stage reports
 * success or failure to the context's EvaluationResultHandler when one is set. Static analysis
 * follows the same bottom-up shape: analyze folds a node into a constant when every child is
 * value-only. Lifting, deferral, span computation, token rendering and a cached rule-constant
 * lookup share the same body array.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.DebuggerService;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.expr.signal.LiftedFunction;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.tree.Deferred;
import com.torneno.core.structure.StructureValue;
import com.torneno.exprdesigner.ParseModelTokenList;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.google.common.base.Preconditions;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Subclasses supply the work for one node: computing its value from already evaluated child
 * values, rendering the body text and building a deferred copy. This base class handles child
 * recursion, error spans and source bookkeeping.
 */
public abstract class Tree
        implements ExpressionRuntimeException.SpanProvider, Liftable<LiftedTree>, Deferred {
  /**
   * Initial capacity of the two annotation deques, which are created only when the first token is
   * added.
   */
  private static final int DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE = 3;
  /**
   * Child subtrees in evaluation order; several methods treat null as having no children.
   */
  private Tree[] body;
  protected TokenText source;
  /**
   * Tokens rendered before this node's own text, in deque order; null until the first one is
   * added.
   */
  protected Deque<TokenText> prependSource;
  /**
   * Tokens rendered after the body, in deque order; null until the first one is added.
   */
  protected Deque<TokenText> appendSource;
  /**
   * Both binding ids start null; setLetBindingId assigns both of them together.
   */
  protected Id withBindingId;
  protected Id loadBindingId;
  private Type castType; // used only for deferred sub-expressions
  /**
   * Captured at construction and returned unchanged by getLexicalEvalPath and getLexicalContext.
   */
  private final EvalPath lexicalEvalPath;
  private final AppianScriptContext lexicalContext;

  public Tree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree... body) {
    this.source = source;
    this.body = body;
    this.lexicalEvalPath = lexicalEvalPath;
    this.lexicalContext = lexicalContext;
  }

  public void setCastType(Type castType) {
    this.castType = castType;
  }

  public Type getCastType() {
    return castType;
  }

  public TokenText getSource() {
    return source;
  }

  public ExpressionRuntimeException.Span getSpan() {
    return new ExpressionRuntimeException.Span(getSpanLine(), getSpanBegin(), getSpanEnd());
  }

  /**
   * Takes the smallest begin index of this node and all descendants, recursively. A missing source
   * counts as Integer.MAX_VALUE, so the children decide the result. Example: own begin 10,
   * children 4 and 12 gives 4.
   */
  public int getSpanBegin() {
    int begin = source != null ? source.getBeginIndex() : Integer.MAX_VALUE;
    Tree[] body = getBody();
    if (body == null || body.length == 0)
      return begin;
    if (body != null) {
      for (Tree check : body) {
        if (check != null) {
          begin = Math.min(begin, check.getSpanBegin());
        }
      }
    }
    return begin;
  }

  /**
   * Mirrors getSpanBegin, but takes the largest end index, and a missing source counts as
   * Integer.MIN_VALUE.
   */
  public int getSpanEnd() {
    int end = source != null ? source.getEndIndex() : Integer.MIN_VALUE;
    Tree[] body = getBody();
    if (body == null || body.length == 0)
      return end;
    for (Tree check : body) {
      if (check != null) {
        end = Math.max(end, check.getSpanEnd());
      }
    }
    return end;
  }

  public int getSpanLine() {
    int line = source != null ? source.getLine() : Integer.MIN_VALUE;
    int end = line;
    int begin = line;
    Tree[] body = getBody();
    if (body == null || body.length == 0)
      return begin >= 0 ? begin : end;
    for (Tree check : body) {
      if (check != null) {
        int spanLine = check.getSpanLine();
        begin = Math.min(begin, spanLine);
        end = Math.max(end, spanLine);
      }
    }
    return begin >= 0 ? begin : end;
  }

  public Tree[] getBody() {
    return body;
  }

  @Deprecated
  protected void updateBody(Tree[] body) {
    this.body = body;
  }

  /**
   * Leading group: prependBeginning puts a token in front of the earlier ones, and appendBeginning
   * puts it after them.
   */
  public void prependBeginning(TokenText tokenText) {
    if (prependSource == null)
      prependSource = new ArrayDeque<TokenText>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    prependSource.addFirst(tokenText);
  }

  public void appendBeginning(TokenText tokenText) {
    if (prependSource == null)
      prependSource = new ArrayDeque<TokenText>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    prependSource.addLast(tokenText);
  }

  /**
   * Trailing group: prependEnding puts a token right after the body, ahead of earlier trailing
   * tokens, and appendEnding puts it last.
   */
  public void prependEnding(TokenText tokenText) {
    if (appendSource == null)
      appendSource = new ArrayDeque<TokenText>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    appendSource.addFirst(tokenText);
  }

  public void appendEnding(TokenText tokenText) {
    if (appendSource == null)
      appendSource = new ArrayDeque<TokenText>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    appendSource.addLast(tokenText);
  }

  /**
   * Adds every token of the list, in iteration order, at the end of the trailing group.
   */
  public void appendEnding(TokenList tokenList) {
    if (appendSource == null)
      appendSource = new ArrayDeque<TokenText>(DEFAULT_SOURCE_ANNOTATION_DEQUE_SIZE);
    appendSource.addAll(tokenList);
  }

  /**
   * Variant that takes a let-binding context. After notifying the handler, it rethrows the failure
   * unchanged. Unlike the two-argument eval, it does not report to DebuggerService.
   */
  public final <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext)
      throws ScriptException {
    EvaluationResultHandler evalResultHandler = context.getEvaluationResultHandler();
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
   * The default ignores letBindingContext; subclasses that bind names can override this to use it.
   */
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context,
      AppianScriptContext letBindingContext)
      throws ScriptException {
    return eval0(evalPath, context);
  }

  /**
   * Reports each successful result to DebuggerService with the node class, the path and
   * context.peekRuleUuid(). A thrown exception skips that report and reaches only the handler's
   * onEvalFailure.
   */
  public final <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    EvaluationResultHandler evalResultHandler = context.getEvaluationResultHandler();
    if (evalResultHandler == null) {
      Value<T> result = eval0(evalPath, context);
      DebuggerService.onEvaluation(getClass(), evalPath, context.peekRuleUuid(), result, context.isSaveMode());
      return result;
    }

    try {
      Value<T> result = eval0(evalPath, context);
      DebuggerService.onEvaluation(getClass(), evalPath, context.peekRuleUuid(), result, context.isSaveMode());
      evalResultHandler.onEvalSuccessful(this, evalPath, result);
      return result;
    } catch (Throwable e) {
      evalResultHandler.onEvalFailure(this, evalPath, e);
      throw e;
    }
  }

  /**
   * The default evaluates this node's own body through the body-array overload. With a handler
   * set, that overload notifies it as well, so the two-argument eval reports the same node and
   * path twice.
   */
  protected Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return (Value<?>) eval(evalPath, context, body);
  }

  /**
   * Wraps the same handler notifications around evalWrapped, but for an explicit body array, which
   * may differ from getBody().
   */
  public final <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    EvaluationResultHandler evalResultHandler = context.getEvaluationResultHandler();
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
   * An ExpressionRuntimeException gets this node's span attached. Any other Exception is wrapped
   * in an AppianScriptException, which keeps the original message only when it is non-empty;
   * Errors pass through unwrapped.
   */
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    try {
      // evaluate the children first, then this node on their values
      return (Value<T>) eval(evalPath, context, evalChildren(evalPath, context, body));
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this);
    } catch (Exception e) {
      String message = e.getMessage();
      if (message != null && message.length() > 0) {
        throw new AppianScriptException(e.getMessage(), e).inSpan(this);
      }
      throw new AppianScriptException(e).inSpan(this);
    }
  }

  /**
   * By default the target variable, the let context and the body are ignored, and the node simply
   * evaluates in context.
   */
  public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context,
      AppianScriptContext letBindingContext, Id targetVar, Tree[] body)
      throws ScriptException {
    return eval(evalPath, context);
  }

  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return (Value[]) evalChildren0(evalPath, context, body);
  }

  /**
   * A null body yields a null array for the abstract eval; otherwise the values are in the same
   * order as the children.
   */
  private final Value[] evalChildren0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    if (body == null)
      return null;
    int length = body.length;
    Value[] r = new Value[length];
    for (int i = 0; i < length; i++) {
      r[i] = evalChild(evalPath, context, body[i], i);
    }
    return r;
  }

  /**
   * Each child gets the path extended with its index. Reference values are dereferenced unless
   * this node opts in through supportsReferences. Errors record the child's 1-based position, so
   * index 0 is reported as 1.
   */
  protected final Value evalChild(EvalPath evalPath, AppianScriptContext context, Tree child, int index)
      throws ScriptException {
    // evaluate this sub-tree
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
   * Override this to return true when the node needs the reference itself from its children,
   * rather than the dereferenced value.
   */
  public boolean supportsReferences() {
    return false;
  }

  /**
   * Computes this node's value from its evaluated children; the values array is null when the node
   * has no body.
   */
  protected abstract Value eval(EvalPath evalPath, AppianScriptContext context, Value[] value)
      throws ScriptException;

  /**
   * Renders only the leading tokens, the base tokens and the trailing tokens; the body is left
   * out, which is why the string is isolated.
   */
  public StringBuilder appendIsolatedString(StringBuilder sb, boolean includeComments) {
    TokenList tl = new ParseModelTokenList();
    appendIsolatedSourceTokens(tl);
    sb.append(tl.toString(includeComments));
    return sb;
  }

  public TokenList appendIsolatedSourceTokens(TokenList tl) {
    if (prependSource != null)
      for (TokenText prependedToken : prependSource) {
        tl.add(prependedToken);
      }
    appendBaseTokens(tl);
    if (appendSource != null)
      for (TokenText appendedToken : appendSource) {
        tl.add(appendedToken);
      }
    return tl;
  }

  /**
   * Collects the comments of the leading tokens, then those of the node's own source token.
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

  /**
   * Covers only the trailing group, because addPrependedComments already includes the own source
   * comments.
   */
  public StringBuilder addAppendedComments(StringBuilder sb) {
    if (appendSource != null) {
      for (TokenText tt : appendSource) {
        sb.append(tt.getComments());
      }
    }

    return sb;
  }

  @Override
  public final String toString() {
    return toString(true);
  }

  public String toString(boolean includeComments) {
    StringBuilder sb = new StringBuilder();
    appendString(sb, includeComments);
    return sb.toString();
  }

  /**
   * Writes in fixed order: leading tokens, base text, body text, trailing tokens. toString depends
   * on this order.
   */
  public void appendString(StringBuilder sb, boolean includeComments) {
    if (prependSource != null)
      for (TokenText tt : prependSource) {
        sb.append(tt.toString(includeComments));
      }
    appendBaseString(sb, includeComments);
    appendBodyString(sb, includeComments);
    if (appendSource != null)
      for (TokenText tt : appendSource) {
        sb.append(tt.toString(includeComments));
      }
  }

  public StringBuilder appendBaseString(StringBuilder sb, boolean includeComments) {
    return sb;
  }

  abstract public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments);

  abstract public void appendBodyTokens(TokenList tl, Tree[] body);

  public TokenList getAllTokens() {
    TokenList tl = new TokenList();
    appendTokens(tl);
    return tl;
  }

  /**
   * Produces the same order as appendString, but as tokens; a subclass supplies the body tokens.
   */
  public void appendTokens(TokenList tl) {
    if (prependSource != null)
      tl.addAll(prependSource);
    appendBaseTokens(tl);
    appendBodyTokens(tl, body);
    if (appendSource != null)
      tl.addAll(appendSource);
  }

  public void appendBaseTokens(TokenList tl) {
    // no base tokens by default
  }

  public String getPrependSource() {
    return getPrependedSourceTokens().toString(true);
  }

  public Deque<TokenText> getPrependSourceAsDeque() {
    return prependSource;
  }

  /**
   * Leading annotations come first, then the tokens that the source token itself carries in front.
   */
  public TokenList getPrependedSourceTokens() {
    TokenList tl = new TokenList();
    if (prependSource != null)
      tl.addAll(prependSource);
    getPrependedBodyTokens(tl, body);

    return tl;
  }

  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body) {
    TokenList prepended = getSource() == null ? null : getSource().getPrepended();
    if (prepended != null) {
      tl.addAll(prepended);
    }
    return tl;
  }

  public String getAppendSource() {
    return getAppendedSourceTokens().toString(true);
  }

  public Deque<TokenText> getAppendSourceAsDeque() {
    return appendSource;
  }

  /**
   * This is the reverse of the prepended case: the source token's own trailing tokens come first,
   * then the trailing annotations.
   */
  public TokenList getAppendedSourceTokens() {
    TokenList tl = new TokenList();
    getAppendedBodyTokens(tl, body);
    if (appendSource != null)
      tl.addAll(appendSource);

    return tl;
  }

  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
    TokenList appended = getSource() == null ? null : getSource().getAppended();
    if (appended == null)
      return tl;

    tl.addAll(appended);

    return tl;
  }

  protected Object[] getData() {
    return getBody();
  }

  public boolean isAssigment() {
    return false;
  }

  // Widest numeric class among the given values
  protected Type.NumericClass getNumericClass(Value[] body) {
    // Starts at NON and widens once per value, so an empty array yields NON.
    Type.NumericClass nc = Type.NumericClass.NON;
    for (Value check : body) {
      nc = nc.widen(check.getType().getNumericClass());
    }
    return nc;
  }

  public Id getId() {
    return null;
  }

  /**
   * Analyzes the children first, then combines their structures for this node.
   */
  public Structure analyze(StructureBindings bindings) throws ScriptException {
    return analyze(bindings, analyzeChildren(bindings));
  }

  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    return analyzeChildren(bindings, getBody());
  }

  /**
   * Each child is analyzed in order with the same bindings; a null body gives null, which
   * analyzeLiteral then treats as not a literal.
   */
  protected Structure[] analyzeChildren(StructureBindings bindings, Tree[] body) throws ScriptException {
    if (body == null)
      return null;
    int length = body.length;
    Structure[] r = new Structure[length];
    for (int i = 0; i < length; i++) {
      r[i] = body[i].analyze(bindings);
    }
    return r;
  }

  /**
   * Constant folding: when every child structure is value-only, the node is evaluated at analysis
   * time with a fresh EvalPath and the context from the bindings. A null result means "not a
   * literal", and any exception leads to it. Example: children holding known values 2 and 3 give a
   * StructureValue of this node's result on them.
   */
  protected StructureValue analyzeLiteral(StructureBindings bindings, Structure[] body)
      throws ScriptException {
    try {
      if (body == null)
        return null;
      // first check if any none value only sub-trees, if so not value only
      for (Structure check : body) {
        if (check == null)
          return null;
        if (!check.isValueOnly())
          return null;
      }
      Value[] values = new Value[body.length];
      for (int i = 0; i < body.length; i++) {
        try {
          values[i] = body[i].getValue();
        } catch (InvalidStateException e) {
          // not value only, but isValueOnly returned true
          return null;
        }
      }
      // by this point all sub-trees are value only
      return new StructureValue(eval(EvalPath.init(), bindings.getAppianScriptContext(), values));
    } catch (Exception e) {
      // any failure means no literal value
      return null;
    }
  }

  /**
   * Falls back to Structure.unknown() whenever the node cannot be folded to a constant value.
   */
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    Structure result = analyzeLiteral(bindings, body);
    return result != null ? result : Structure.unknown();
  }

  /**
   * Visits the children depth-first in order; the base node itself records nothing in the
   * bindings.
   */
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();
    if (body == null)
      return;
    for (Tree t : body) {
      t.discover(bindings);
    }
  }

  /**
   * Checks only direct children; one deferred child is enough to return true.
   */
  public final boolean isProjection() {
    Tree[] body = getBody();
    for (int i = 0; i < body.length; i++) {
      if (Projection.isDeferred(body[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lifts the children recursively first, so lift(LiftedTree[], ...) always receives lifted
   * subtrees; a null body passes null.
   */
  @Override
  public final LiftedTree lift() {
    if (body == null) {
      return lift(null, withBindingId, loadBindingId);
    } else {
      LiftedTree[] liftedBody = new LiftedTree[body.length];
      for (int i = 0; i < liftedBody.length; i++) {
        liftedBody[i] = body[i].lift();
      }
      return lift(liftedBody, withBindingId, loadBindingId);
    }
  }

  /**
   * The default wraps this node as a LiftedFunction; subclasses override this for nodes that need
   * a different lifted form.
   */
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedFunction(this, body, withBindingId, loadBindingId);
  }

  // exactly one of the two binding ids must be set
  public final void setLetBindingId(Id withBindingId, Id loadBindingId) {
    // Throws IllegalArgumentException when both ids are null or both are set.
    Preconditions.checkArgument(withBindingId == null ^ loadBindingId == null);
    this.withBindingId = withBindingId;
    this.loadBindingId = loadBindingId;
  }

  protected final Id getLetBinding() {
    // Prefers the with-binding id; returns null if setLetBindingId was never called.
    return withBindingId != null ? withBindingId : loadBindingId;
  }

  @Override
  public final EvalPath getLexicalEvalPath() {
    return lexicalEvalPath;
  }

  @Override
  public final AppianScriptContext getLexicalContext() {
    return lexicalContext;
  }

  @Override
  public final Tree defer(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Type castType) {
    final Tree tree = defer0(lexicalEvalPath, lexicalContext);
    tree.setCastType(castType);
    return tree;
  }

  protected abstract Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext);

  public void dumpTree() {
    dumpTree(System.out, 0);
  }

  /**
   * Prints each node's toString, which includes comments, on its own line with two dashes per
   * depth and "> " in front; a blank line precedes the root. Example: level 2 prints "----> ".
   */
  public void dumpTree(PrintStream out, int level) {
    if (level == 0) {
      out.println("");
    }
    for (int i = 0; i < level; i++) {
      out.print("--");
    }
    out.print("> ");
    out.println(this.toString());
    Tree[] body = getBody();
    if (body != null) {
      for (int i = 0; i < body.length; i++) {
        body[i].dumpTree(out, level + 1);
      }
    }
  }

  // helper method
  protected static Value getConstantValue(Rule rule, AppianScriptContext context) {
    // When the rule is already at hand, its uuid is used as the cache key and it skips the
    // repository as the source of the value.
    return getConstantValue(Optional.of(rule), rule.getUuid(), context);
  }

  protected static Value getConstantValue(String ruleUuid, AppianScriptContext context) {
    return getConstantValue(Optional.empty(), ruleUuid, context);
  }

  /**
   * Caches per rule uuid in the top-level context under "consValue/" plus the uuid. A cached null
   * counts as a miss, so a rule with no value is looked up again each time. Because orElse
   * evaluates its argument, the repository lookup runs even when a rule was passed in.
   */
  private static Value getConstantValue(Optional<Rule> optionalRule, String ruleUuid, AppianScriptContext context) {
    AppianScriptContextTop top = context.getAppianTopParent();
    String key = "consValue/" + ruleUuid;
    Value value = (Value) top.getCachedObject(key);
    if (value == null) {
      Rule rule = optionalRule.orElse(RuleRepository.getRuleByUUID(ruleUuid));
      value = rule == null ? null : rule.getValue();
      top.cacheObject(key, value);
    }

    return value;
  }

}
