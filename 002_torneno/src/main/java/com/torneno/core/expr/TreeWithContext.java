/*
 * Wraps an expression tree together with the context it was created in, so that later evaluation
 * runs in that captured context instead of the caller's. The newInstance factory decides whether a
 * tree needs wrapping at all. It returns literals, already wrapped trees and signal trees without
 * a new wrapper; signal trees get the context set on themselves instead. The wrapper's eval and
 * eval0 swap in the captured context and cache the first non-null result. Every other operation,
 * such as printing, tokens, spans, analysis, discovery, equality and hashing, is passed straight
 * to the wrapped tree.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.data.Referable;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.io.PrintStream;

/**
 * Wraps a tree together with its lexical context, evaluating the wrapped tree in that context
 * and memoizing the resulting value.
 *
 */
class TreeWithContext extends Tree {
  /**
   * The wrapped tree; package-visible so the referable subclass can cast it and delegate to it.
   */
  final Tree tree;
  /**
   * Context captured at wrap time; every evaluating method below passes this instead of the
   * context its caller supplies.
   */
  private final AppianScriptContext lexicalContext;
  
  /**
   * Result cached by eval0. A null result is not stored, so a tree that evaluates to null is
   * evaluated again on the next call.
   */
  private Value memoValue;
  
  private TreeWithContext(Tree tree, AppianScriptContext lexicalContext) {
    // Passes the wrapped tree's source to the base class, so source text is available even through
    // the base-class state.
    super(null, null, tree.getSource());
    this.tree = tree;
    this.lexicalContext = lexicalContext;
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // A wrapper already carries its context, and deferring it again is unsupported: any call ends
    // in UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }
  
  static Tree newInstance(Tree delegate, AppianScriptContext context) {
    // Literals need no context. An existing wrapper is returned as is, so the context captured
    // first is kept and wrappers are never nested.
    if (delegate instanceof Literal || delegate instanceof TreeWithContext) {
      return delegate;
    } else if (delegate instanceof Signal.SignalTree) {
      ((Signal.SignalTree) delegate).setLexicalContext(context);
      // Signal trees are changed in place: they receive the context through a setter and no
      // wrapper is created.
      return delegate;
    } else if (delegate instanceof ReferableProvider) {
      // Referable providers get a wrapper that still implements ReferableProvider, so instanceof
      // checks on the result keep succeeding.
      return new ReferableProviderTreeWithContext(delegate, context);
    } else {
      return new TreeWithContext(delegate, context);
    }
  }

  /**
   * Keeps the ReferableProvider contract of the wrapped tree. Unlike evaluation, referable lookups
   * use the context the caller passes, not the captured one.
   */
  private static class ReferableProviderTreeWithContext extends TreeWithContext implements ReferableProvider {
    public ReferableProviderTreeWithContext(Tree tree, AppianScriptContext lexicalContext) {
      super(tree, lexicalContext);
    }

    @Override
    public Referable getReferable(AppianScriptContext context) {
      return ((ReferableProvider) tree).getReferable(context);
    }

    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return ((ReferableProvider) tree).isValidReferable(context);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Ignores both the caller's context and the body array and goes through eval0, so this path
    // also uses the cache.
    return eval0(evalPath, lexicalContext);
  }
  
  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
	// Once a value is cached, later calls return it whatever evalPath or context they pass. For
	// example, a second call with a different path yields the first call's result.
	if (memoValue != null) {
     return memoValue;
    } else {
      return memoValue = tree.eval(evalPath, lexicalContext);      
    }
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
  public void appendEnding(TokenList tokenList) {
    tree.appendEnding(tokenList);
  }

  @Override
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext) throws ScriptException {
    // These evaluation variants swap in the captured context but do not read or fill the memoized
    // value.
    return tree.eval(evalPath, lexicalContext, letBindingContext);
  }

  @Override
  protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return tree.eval(evalPath, lexicalContext, body);
  }

  @Override
  public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext, Id targetVar, Tree[] body)
      throws ScriptException {
    return tree.evalAndAllowBind(evalPath, lexicalContext, letBindingContext, targetVar, body);
  }

  @Override
  public StringBuilder appendIsolatedString(StringBuilder sb, boolean includeComments) {
    return tree.appendIsolatedString(sb, includeComments);
  }

  @Override
  public TokenList appendIsolatedSourceTokens(TokenList tl) {
    return tree.appendIsolatedSourceTokens(tl);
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
  public void appendTokens(TokenList tl) {
    tree.appendTokens(tl);
  }

  @Override
  public void appendBaseTokens(TokenList tl) {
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
  public boolean equals(Object arg0) {
    // Equality and hashCode come from the wrapped tree, so a wrapper hashes the same as the tree
    // it wraps.
    return tree.equals(arg0);
  }

  @Override
  public void setCastType(Type outputType) {
    tree.setCastType(outputType);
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
  public void prependBeginning(TokenText tokenText) {
    tree.prependBeginning(tokenText);
  }

  @Override
  public void prependEnding(TokenText tokenText) {
    tree.prependEnding(tokenText);
  }

  @Override
  public String getPrependSource() {
    return tree.getPrependSource();
  }

  @Override
  public TokenList getPrependedSourceTokens() {
    return tree.getPrependedSourceTokens();
  }

  @Override
  public String getAppendSource() {
    return tree.getAppendSource();
  }

  @Override
  public TokenList getAppendedSourceTokens() {
    return tree.getAppendedSourceTokens();
  }

  @Override
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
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
    return tree.evalChildren(evalPath, lexicalContext, body);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return tree.appendBodyString(sb, includeComments);
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    tree.appendBodyTokens(tl, body);
  }

  @Override
  public TokenList getAllTokens() {
    return tree.getAllTokens();
  }

  @Override
  public Type getCastType() {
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

  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    // Lifting is rejected for wrappers; a call always throws UnsupportedOperationException.
    throw new UnsupportedOperationException("This method should never be called on " + this.getClass().getSimpleName());
  }

}
