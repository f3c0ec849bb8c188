/*
 * Multiplication operator node. Arithmetic converts the operands and dispatches to the op overload
 * for their common numeric kind: int, double, BigNumber, Complex or Fraction. This class supplies
 * each product and the shared MUL instruction table. The with* and defer0 methods return new nodes
 * instead of changing this one.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigNumber;
import com.torneno.core.data.Complex;
import com.torneno.core.data.Fraction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/**
 * Multiplication processor handling relevant type conversions
 * and default-value semantics.
 *
 */
public final class Mul
  extends Arithmetic
{
  public Mul (final TokenText source,
    final Tree x,
    final Tree y)
  {
    this(null,null,source,x,y);
  }
  
  private Mul(final EvalPath lexicalEvalPath,
              final AppianScriptContext lexicalContext,
              final TokenText source,
              final Tree x,
              final Tree y)
  {
    super(lexicalEvalPath,lexicalContext,source,x,y);
  }

  public Mul(final TokenText source) {
    super(source);
  }
  
  protected Mul(final Mul copy,
                 final Type castType)
  {
    super(copy,castType);
  }

  private Mul(final Mul copy,
              final Tree[] body)
  {
    super(copy,body);
  }

  @Override
  public Mul withChildren(final Tree[] body)
  {
    return new Mul(this,body);
  }

  @Override
  public Mul withCastType(final Type castType)
  {
    return sameCastType(castType) ? this : new Mul(this,castType);
  }
  
  @Override
  protected Mul defer0(final EvalPath lexicalEvalPath,
                      final AppianScriptContext lexicalContext)
  {
    final Tree[] body = getBody();
    // Rebuilds from the two current children, left then right, binding the captured lexical path
    // and context.
    return new Mul(lexicalEvalPath,lexicalContext,source,body[0],body[1]);
  }

  @Override
  protected OperatorResult combine(final Value x,
                                   final Value y,
                                   final Session session)
    throws ScriptException
  {
    // Hands the shared MUL table and the name "mul" to Arithmetic's generic combine.
    return combine(MUL,"mul",x,y,session);
  }
  
  
  @Override
  protected Object op(final int x,
                      final int y) {
    // If either operand is Integer.MIN_VALUE, the result is null instead of a product.
    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
      return null;
    return x * y;
  }
  
  @Override
  protected Object op(final double x,
                      final double y) {
    // If either operand is NaN, the result is null instead of a product.
    if (Double.isNaN(x) || Double.isNaN(y))
      return null;
    return x * y;
  }
  
  @Override
  protected Object op(final BigNumber x,
                      final BigNumber y) {
    return x.multiply(y);
  }

  @Override
  protected Object op(final Complex x,
                      final Complex y) {
    return x.mul(y);
  }
  
  @Override
  protected Object op(final Fraction x,
                      final Fraction y) {
    return x.mul(y);
  }
  
  /**
   * Built once when the class loads, from Arithmetic's generic instruction table.
   */
  private static final RelationalOperator.Instruction[][] MUL =
    getArithmeticInstructions();
}
