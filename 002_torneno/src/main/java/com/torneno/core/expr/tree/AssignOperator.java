/*
 * Represents an assignment node: the target is children[0], and the value expression, children[1],
 * becomes the node's only body child. The constructor takes the target variable's Id and, for an
 * indexed target, the index trees. eval then evaluates those indices and calls assign on the
 * evaluated value with the variable, operator and indices. The rendering and token methods put the
 * target before the operator and body, so the text comes out in source order. discover walks the
 * target, then the indices, then the body.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Operator for assignment.  Behaves similarly to other binary operators but
 * the first "argument" is the assignment target (a variable, optionally indexed).
 */
public final class AssignOperator extends Tree {
  // Slightly more information than source (may be null)
  private Id variable;
  /**
   * This token is passed to Value.assign, so it selects the kind of assignment performed.
   */
  private Lex.Token operator;

  /**
   * Holds the index trees of a Select target; it is null when the target is not a Select.
   */
  private Tree[] treeIndices;
  /**
   * Holds the original target tree, which is the Select itself rather than its base, so rendering
   * reproduces the indices.
   */
  private Tree assign;

  public AssignOperator(TokenText source, Lex.Token operator, Tree... children) {
    this(null, null, source, operator, children);
  }

  private AssignOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
    TokenText source, Lex.Token operator, Tree... children) {
    // Only children[1] becomes the body, so body[0] in eval is the evaluated value expression.
    super(lexicalEvalPath, lexicalContext, source, children[1]);
    this.operator = operator;
    Tree assign = children[0];
    this.assign = assign;
    // For a Select, variable comes from its base. Any target that is neither a Select nor a
    // Variable leaves variable null.
    if (assign instanceof Select) {
      Select select = (Select) assign;
      Tree base = select.getBase();
      this.treeIndices = select.getIndices();
      // Reassigning the local does not touch this.assign, which still holds the Select.
      assign = base;
      variable = assign.getId();
    } else if (assign instanceof Variable) {
      variable = assign.getId();
    }
  }

  /**
   * Copies every field unchanged; defer0 uses it to rebind the node to a lexical path and context.
   */
  private AssignOperator(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
    TokenText source, Tree[] body, Id variable, Lex.Token operator, Tree[] treeIndices, Tree assign) {
    super(lexicalEvalPath, lexicalContext, source, body);
    this.variable = variable;
    this.operator = operator;
    this.treeIndices = treeIndices;
    this.assign = assign;
  }

  @Override protected AssignOperator defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new AssignOperator(lexicalEvalPath, lexicalContext, source, getBody(), variable, operator, treeIndices,
      assign);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Render the assignment target before the operator.
    if(this.assign != null) {
      this.assign.appendString(sb, includeComments);
    }
    sb.append(getSource().toString(includeComments));
    for (Tree t : getBody()) {
      t.appendBodyString(sb, includeComments);
    }
    return sb;
  }

  @Override public void appendBodyTokens(TokenList tl, Tree[] body) {
    if (assign != null) {
      assign.appendTokens(tl);
    }
    tl.add(getSource());
    for (Tree t : getBody()) {
      t.appendTokens(tl);
    }
  }

  /**
   * Because the target comes first in the text, its leading tokens are used when a target exists;
   * otherwise the operator's leading tokens are used.
   */
  @Override protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body) {
    if (assign != null) {
      TokenList prepended = assign.getPrependedSourceTokens();
      if (prepended != null) tl.addAll(prepended);
    } else {
      TokenList prepended = getSource().getPrepended();
      if (prepended != null) tl.addAll(prepended);
    }
    return tl;
  }

  @Override protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
    // Expects a non-empty body and takes the trailing tokens from the last body tree.
    TokenList appended = body[body.length - 1].getSource().getAppended();
    if (appended != null) tl.addAll(appended);
    return tl;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Indices are evaluated again on each eval, in the current path and context. A null indices
    // array means a plain variable target.
    return body[0].assign(this.variable, this.operator, getIndices(evalPath, context));
  }

  @Override
  public boolean isAssigment() {
    return true;
  }

  public Id getVariable() { return variable; }

  public Lex.Token getOperator() { return operator; }

  public Value[] getIndices(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Returns null when there is no Select target. A Select with zero indices yields an empty
    // array, which hasIndices reports as false.
    if (treeIndices == null) return null;
    Value[] indices = new Value[treeIndices.length];
    for (int i = 0; i < treeIndices.length; i++) {
      indices[i] = treeIndices[i].eval(evalPath, context);
    }
    return indices;
  }

  public Tree getAssignment() {
    return getBody()[0];
  }

  public boolean hasIndices() { return treeIndices != null && treeIndices.length > 0; }

  @Override public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // A literal analysis takes precedence. Otherwise the value expression's structure is used, or
    // unknown when there is no body.
    Structure result = analyzeLiteral(bindings, body);

    if (result != null) return result;
    return (body.length > 0)
      ? body[0]
      : (result != null) ? result : Structure.unknown();
  }

    @Override public void discover(DiscoveryBindings bindings) throws ScriptException {
    if (this.assign != null) {
      this.assign.discover(bindings);
    }

    if (this.treeIndices != null) {
      for (Tree t : this.treeIndices) {
        t.discover(bindings);
      }
    }

    Tree[] body = this.getBody();
    if (body != null) {
      for (Tree t : body) {
        t.discover(bindings);
      }
    }
  }
}
