/*
 * Multiplication operator: Arithmetic dispatches by operand type through the MUL table to one of
 * the op overloads, with "mul" as the label passed to combine.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigRational;
import com.torneno.core.data.Complex;
import com.torneno.core.data.Fraction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public final class Mul extends Arithmetic
{
  public Mul(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Mul(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  public Mul(TokenText source)
  {
    super(source);
  }

  @Override
  protected Mul defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    return new Mul(lexicalEvalPath, lexicalContext, this.source, body[0], body[1]);
  }

  @Override
  protected OperatorResult combine(Value x, Value y, Session session)
          throws ScriptException
  {
    return combine(MUL, "mul", x, y, session);
  }

  @Override
  protected Object op(int x, int y)
  {
    // An Integer.MIN_VALUE operand gives null; otherwise this is plain int multiplication, which
    // wraps on overflow, so 65536 * 65536 yields 0.
    return (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) ? null : x * y;
  }

  @Override
  protected Object op(double x, double y)
  {
    // A NaN in either operand gives null instead of NaN.
    return (Double.isNaN(x) || Double.isNaN(y)) ? null : x * y;
  }

  @Override
  protected Object op(BigRational x, BigRational y)
  {
    return x.multiply(y);
  }

  @Override
  protected Object op(Complex x, Complex y)
  {
    return x.mul(y);
  }

  @Override
  protected Object op(Fraction x, Fraction y)
  {
    return x.mul(y);
  }

  /**
   * Shares the ARITHMETIC instruction table rather than defining its own.
   */
  protected static final RelationalOperator.Instruction[][] MUL = ARITHMETIC;
}
