/*
 * Holds one fixed Value as an expression tree node: evaluation, with or without evaluated
 * children, returns that same value, analysis wraps it in a StructureValue, and lifting produces a
 * LiftedLiteral. Its printed text comes from its source token, or from a shared placeholder token
 * when built from a value alone. defer0 copies the value and source while attaching a lexical path
 * and context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedLiteral;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.structure.StructureValue;

/**
 * Wraps a literal.
 */
public class Literal
    extends Tree
    implements IsLiteral {

  /**
   * Source token shared by every literal built from a value alone, so printing such a literal
   * shows this text rather than the value.
   */
  private static final TokenText SYNTHETIC = new TokenText("Synthetic Literal Value");

  private final Value value;

  public Literal(Value value) {
    this(SYNTHETIC, value);
  }

  public Literal(TokenText source, Value value) {
    this(null, null, source, value);
  }

  private Literal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Value value) {
    super(lexicalEvalPath, lexicalContext, source);
    this.value = value;
  }

  @Override
  protected final Literal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Literal(lexicalEvalPath, lexicalContext, source, value);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean showComments) {
    return sb.append(getSource().toString(showComments));
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) {
    return value;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    return value;
  }

  @Override
  public Value getValue() {
    return value;
  }

  @Override
  protected Object[] getData() {
    // The node's data is the raw value and its type rather than the Value wrapper.
    return new Object[] {value.getValue(), value.getType()};
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) {
    return new StructureValue(value);
  }

  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedLiteral(this, withBindingId, loadBindingId);
  }

}
