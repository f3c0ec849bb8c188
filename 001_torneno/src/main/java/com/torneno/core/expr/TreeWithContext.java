/*
 * Wraps a Tree so that it evaluates against the context captured at wrap time, whatever context
 * the caller passes, and caches the first non-null result of eval0. newInstance picks the wrapper:
 * literals and trees already wrapped come back unchanged, ReferableProvider trees get a subclass
 * that forwards the referable calls, and other trees get the plain wrapper. Nearly every other
 * method forwards straight to the wrapped tree, so printing, tokens, spans, analysis, equality and
 * hashing follow the inner tree. Copies made for a new cast type or new children rebuild the inner
 * tree the same way and start with no cached value.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.data.Referable;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Literal;

import java.io.PrintStream;

/**
 * Tree with a context. This supports:
 * - lexically scoped environment
 * - memoized evaluation - only fetch/compute a value once and reuse it multiple times
 */

class TreeWithContext extends Tree {
  /**
   * The wrapped tree that evaluation, printing and token calls are forwarded to.
   */
  final Tree tree;
  /**
   * Captured context; the evaluation methods here pass it in place of the caller's context.
   */
  private final AppianScriptContext lexicalContext;

  /**
   * Result of the first eval0; null means not yet evaluated, so a null result is recomputed on
   * each call.
   */
  private Value memoValue;

  private TreeWithContext(Tree tree, AppianScriptContext lexicalContext) {
    this(tree, null, lexicalContext);
  }

  /**
   * Only defer0 passes a non-null lexical eval path; the two-argument constructor passes null.
   */
  private TreeWithContext(Tree tree, EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    super(lexicalEvalPath, null, tree.getSource());
    this.tree = tree;
    this.lexicalContext = lexicalContext;
  }

  protected TreeWithContext(TreeWithContext copy, Type castType) {
    super(copy, castType);
    // Applies the cast type to the inner tree too, because getCastType and evaluation read from
    // the inner tree, not from this wrapper.
    this.tree = copy.tree == null ? null : copy.tree.withCastType(castType);
    this.lexicalContext = copy.lexicalContext;
    // The cached value is not carried into the copy, so a copy evaluates again with its own
    // cast type.
    this.memoValue = null;
  }

  private TreeWithContext(TreeWithContext copy, Tree[] body) {
    super(copy, body);
    // New children replace the inner tree's body, since getBody reads from the inner tree; the
    // cache starts empty because the result may differ.
    this.tree = copy.tree == null ? null : copy.tree.withChildren(body);
    this.lexicalContext = copy.lexicalContext;
    this.memoValue = null;
  }

  @Override
  public TreeWithContext withChildren(Tree[] body) {
    return new TreeWithContext(this, body);
  }

  @Override
  public TreeWithContext withCastType(Type castType) {
    // Returns this when the cast type already matches, which avoids a copy and keeps the cached
    // value.
    if (sameCastType(castType)) {
      return this;
    }
    return new TreeWithContext(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rewraps the inner tree, not this wrapper, with the new lexical path and context; the result
    // starts with no cached value.
    return new TreeWithContext(tree, lexicalEvalPath, lexicalContext);
  }

  /**
   * Literals and existing wrappers are returned as they are, so wrapping twice never nests and a
   * later context never replaces the one first captured.
   */
  static Tree newInstance(Tree delegate, AppianScriptContext context) {
    // Immutable subtypes don't need copies
    if (delegate instanceof Literal || delegate instanceof TreeWithContext) {
      return delegate;
    } else if ((delegate instanceof ReferableProvider)) {
      return new ReferableProviderTreeWithContext(delegate, context);
    } else {
      return new TreeWithContext(delegate, context);
    }
  }

  /**
   * Its withChildren and withCastType build this same subclass, so copies keep the
   * ReferableProvider interface.
   */
  private static class ReferableProviderTreeWithContext extends TreeWithContext implements ReferableProvider {
    public ReferableProviderTreeWithContext(Tree tree, AppianScriptContext lexicalContext) {
      super(tree, lexicalContext);
    }

    protected ReferableProviderTreeWithContext(ReferableProviderTreeWithContext copy, Type castType) {
      super(copy, castType);
    }

    private ReferableProviderTreeWithContext(ReferableProviderTreeWithContext copy, Tree[] body) {
      super(copy, body);
    }

    @Override
    public ReferableProviderTreeWithContext withChildren(Tree[] body) {
      return new ReferableProviderTreeWithContext(this, body);
    }

    @Override
    public ReferableProviderTreeWithContext withCastType(Type castType) {
      if (sameCastType(castType)) {
        return this;
      }
      return new ReferableProviderTreeWithContext(this, castType);
    }

    @Override
    public Referable getReferable(AppianScriptContext context, EvalPath evalPath) {
      // Forwards with the caller's context, not the captured one, unlike the evaluation methods.
      return ((ReferableProvider)this.tree).getReferable(context, evalPath);
    }

    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return ((ReferableProvider)this.tree).isValidReferable(context);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Always use lexicallyScopedContext
    return eval0(evalPath, lexicalContext);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Example: a first call evaluates the inner tree and stores the value; a second call, even
    // with another eval path or context, returns that stored value.
    if (memoValue != null) {
      return memoValue;
    }
    // Always use lexicallyScopedContext, memoize result
    return memoValue = tree.eval(evalPath, lexicalContext);
  }

  @Override
  public void appendBeginning(TokenText tokenText) {
    tree.appendBeginning(tokenText);
  }

  @Override
  public void appendEnding(TokenText tokenText) {
    tree.appendEnding(tokenText);
  }

  @Override
  public void appendEnding(TokenCollection tokenDeque) {
    tree.appendEnding(tokenDeque);
  }

  @Override
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext) throws ScriptException {
    // Not cached: only eval and eval0 read or write memoValue.
    return tree.eval(evalPath, lexicalContext, letBindingContext);
  }

  @Override
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return tree.eval(evalPath, lexicalContext, body);
  }

  @Override
  public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext, Id targetVar, Tree[] body)
      throws ScriptException {
    // Swaps in the captured context but keeps the caller's let-binding context and target
    // variable.
    return tree.evalAndAllowBind(evalPath, lexicalContext, letBindingContext, targetVar, body);
  }

  @Override
  public StringBuilder appendIsolatedString(StringBuilder sb, boolean includeComments) {
    return tree.appendIsolatedString(sb, includeComments);
  }

  @Override
  public TokenCollection appendIsolatedSourceTokens(TokenCollection tc) {
    return tree.appendIsolatedSourceTokens(tc);
  }

  @Override
  public StringBuilder addPrependedComments(StringBuilder sb) {
    return tree.addPrependedComments(sb);
  }

  @Override
  public StringBuilder addAppendedComments(StringBuilder sb) {
    return tree.addAppendedComments(sb);
  }

  @Override
  public void appendString(StringBuilder sb, boolean includeComments) {
    tree.appendString(sb, includeComments);
  }

  @Override
  public StringBuilder appendBaseString(StringBuilder sb, boolean includeComments) {
    return tree.appendBaseString(sb, includeComments);
  }

  @Override
  public void appendTokens(TokenCollection tl) {
    tree.appendTokens(tl);
  }

  @Override
  public void appendBaseTokens(TokenCollection tl) {
    tree.appendBaseTokens(tl);
  }

  @Override
  public Structure analyze(StructureBindings bindings) throws ScriptException {
    return tree.analyze(bindings);
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    return tree.analyze(bindings, body);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    tree.discover(bindings);
  }

  @Override
  public void dumpTree() {
    tree.dumpTree();
  }

  @Override
  public void dumpTree(PrintStream out, int level) {
    tree.dumpTree(out, level);
  }

  @Override
  public boolean equals(Object other) {
    return tree.equals(other);
  }

  @Override
  public ExpressionRuntimeException.Span getSpan() {
    return tree.getSpan();
  }

  @Override
  public int getSpanBegin() {
    return tree.getSpanBegin();
  }

  @Override
  public int getSpanEnd() {
    return tree.getSpanEnd();
  }

  @Override
  public int getSpanLine() {
    return tree.getSpanLine();
  }

  @Override
  public Tree[] getBody() {
    return tree.getBody();
  }

  @Override
  public void prependBeginning(final TokenText tokenText) {
    tree.prependBeginning(tokenText);
  }

  @Override
  public void prependEnding(final TokenText tokenText) {
    tree.prependEnding(tokenText);
  }

  @Override
  public String getPrependSource() {
    return tree.getPrependSource();
  }

  @Override
  public TokenCollection getPrependedSourceTokens() {
    return tree.getPrependedSourceTokens();
  }

  @Override
  public String getAppendSource() {
    return tree.getAppendSource();
  }

  @Override
  public TokenCollection getAppendedSourceTokens() {
    return tree.getAppendedSourceTokens();
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    return tree.getAppendedBodyTokens(tl, body);
  }

  @Override
  public boolean isAssigment() {
    return tree.isAssigment();
  }

  @Override
  public int hashCode() {
    return tree.hashCode();
  }

  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Children are evaluated in the captured context as well.
    return tree.evalChildren(evalPath, lexicalContext, body);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return tree.appendBodyString(sb, includeComments);
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tree.appendBodyTokens(tl, body);
  }

  @Override
  public TokenCollection getAllTokens() {
    return tree.getAllTokens();
  }

  @Override
  public Type getCastType() {
    // Reads the inner tree's cast type, which the cast-type copy constructor keeps in step.
    return tree.getCastType();
  }

  @Override
  public TokenText getSource() {
    return tree.getSource();
  }

  @Override
  public boolean supportsReferences() {
    return tree.supportsReferences();
  }

  @Override
  public String toString(boolean includeComments) {
    return tree.toString(includeComments);
  }
}
