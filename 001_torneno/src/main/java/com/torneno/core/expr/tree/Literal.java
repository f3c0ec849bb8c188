/*
 * Wraps a fixed Value as an expression-tree leaf: every evaluation returns that same value, and
 * analysis wraps it in a StructureValue. negate builds a new literal for a unary minus in front of
 * a number. It merges the minus token and this literal's source tokens, so that printing the new
 * tree reproduces the original text.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.StringWrapper;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.structure.StructureValue;

/**
 * Indicates a literal value.
 */
public class Literal extends Tree implements IsLiteral {
  /**
   * Source token for literals built from a bare value that has no source text.
   */
  private static final TokenText SYNTHETIC = new TokenText("Synthetic Literal Value");
  private final Value value;

  public Literal(Value value) {
    this(SYNTHETIC, value);
  }

  public Literal(TokenText source, Value value) {
    this(null, null, source, value);
  }

  /**
   * Literals have no children, so only the source is passed to the tree.
   */
  private Literal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Value value) {
    super(lexicalEvalPath, lexicalContext, source);
    this.value = value;
  }

  protected Literal(Literal copy, Type castType) {
    super(copy, castType);
    this.value = copy.value;
  }

  protected Literal(Literal copy, Tree[] body) {
    super(copy, body);
    this.value = copy.value;
  }

  @Override
  public Literal withChildren(Tree[] body) {
    return new Literal(this, body);
  }

  /**
   * Supports integer, double and big rational values; any other type throws
   * UnsupportedOperationException. Integer negation uses Java int arithmetic, so the smallest int
   * stays unchanged.
   */
  public Literal negate(TokenText minusToken) {
    Type type = value.getType();
    Value newValue;
    if (Type.INTEGER.equals(type)) {
      newValue = Type.INTEGER.valueOf(-value.intValue());
    } else if (Type.DOUBLE.equals(type)) {
      newValue = Type.DOUBLE.valueOf(-value.doubleValue());
    } else if (Type.BIG_RATIONAL.equals(type)) {
      newValue = Type.BIG_RATIONAL.valueOf(((BigNumber)value.getValue()).negate());
    } else {
      throw new UnsupportedOperationException("Unable to negate Literal: " + toString());
    }

    int line = minusToken.getLine();
    // Missing prepended or appended collections are replaced with empty ones, so the new token
    // never holds null.
    TokenCollection minusPrependedTokens = minusToken.getPrepended() == null ? new TokenCollection() : minusToken.getPrepended();
    StringWrapper minusTokenString = minusToken.toStringWrapper();

    TokenText treeSourceToken = getSource();
    TokenCollection treeSourceAppendedTokens = treeSourceToken.getAppended() == null ? new TokenCollection() : treeSourceToken.getAppended();
    StringWrapper treeSourceTokenString = treeSourceToken.toStringWrapper();
    // Clears the shared source token's prepended and appended tokens; its appended tokens and text
    // were captured just above, so they survive the reset.
    treeSourceToken.resetPrependedAndAppended();
    StringWrapper treePrependString = getPrependedSourceTokens().toStringWrapper();

    TokenCollection treeAppendedTokens = getAppendedSourceTokens();

    // New text is the minus token, then any tokens between it and the number, then the number
    // itself. For example, "-" then " " then "5" give "- 5".
    StringWrapper newTokenTextString = minusTokenString.append(treePrependString).append(treeSourceTokenString);
    TokenText newTokenText = new TokenText(newValue.getValue(), newTokenTextString, line);
    newTokenText.setPrepended(minusPrependedTokens);
    newTokenText.setAppended(treeSourceAppendedTokens);

    Literal newLiteral = new Literal(newTokenText, newValue);

    // Trailing tokens attached to the old tree are carried over to the new literal.
    if (treeAppendedTokens.size() > 0) {
      newLiteral.appendEnding(treeAppendedTokens);
    }

    return newLiteral;

  }

  @Override
  public Literal withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Literal(this, castType);
  }

  @Override
  protected final Literal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Literal(lexicalEvalPath, lexicalContext, source, value);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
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
    // Identity data is the raw payload together with its type.
    return new Object[] { value.getValue(), value.getType() };
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) {
    return new StructureValue(this.value);
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Returning a constant involves no I/O.
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }
}
