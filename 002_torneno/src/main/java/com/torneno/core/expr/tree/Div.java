/*
 * Evaluates division between two operand trees and rejects a zero denominator twice. The
 * constructor rejects it when the denominator is a literal, and combine rejects it at run time
 * before dispatching. Dispatch goes through the DIV instruction table, which selects one of the
 * typed op overloads. Integer and boolean pairs are registered to a double destination, so
 * dividing two integers yields a fractional result.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigRational;
import com.torneno.core.data.Complex;
import com.torneno.core.data.Fraction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public final class Div extends Arithmetic {
  private static final String DIVIDE_BY_ZERO_MESSAGE = "Invalid division: Denominator may not be zero (0)";

  public Div(TokenText source, Tree x, Tree y) throws AppianScriptException {
    this(null, null, source, x, y);
  }

  private Div(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y)
      throws AppianScriptException {
    // The literal check below reads INTEGER_ZERO and DOUBLE_ZERO, which are static and so already
    // set before any instance is built.
    super(lexicalEvalPath, lexicalContext, source, x, y);

    // Throw an exception if denominator is a literal with value zero (0)
    if (y instanceof IsLiteral) {
      Value denominator = ((IsLiteral) y).getValue();
      if (INTEGER_ZERO.equals(denominator) || DOUBLE_ZERO.equals(denominator)) {
        throw new AppianScriptException(DIVIDE_BY_ZERO_MESSAGE);
      }
    }
  }

  public Div(TokenText source) {
    // This form has only a source token: there are no operands and no literal-zero check.
    super(source);
  }

  @Override
  protected Div defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    return new Div(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  // equals only works properly for integer and double Values of zero (0)
  private static final Value INTEGER_ZERO = Type.INTEGER.valueOf(0);
  private static final Value DOUBLE_ZERO = Type.DOUBLE.valueOf(0.);

  @Override
  protected OperatorResult combine(Value x, Value y, Session session) throws ScriptException {
    // Throw an exception if divisor is zero (0)
    if (y.equals(INTEGER_ZERO) || y.equals(DOUBLE_ZERO)) {
      // Only Values equal to the integer or double zero constants are caught here; other zero-like
      // types go on to their own op.
      throw new ParseTreeException(DIVIDE_BY_ZERO_MESSAGE);
    }

    // The string names the operation; DIV decides which op overload handles the pair of types.
    return combine(DIV, "div", x, y, session);
  }

  @Override
  protected Object op(int x, int y) {
    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
      // Either operand at Integer.MIN_VALUE gives null rather than a quotient.
      return null;
    }
    else {
      // Casting x first makes the division floating point: 7 and 2 give 3.5, not 3.
      return ((double)x)/y;
    }
  }

  @Override
  protected Object op(double x, double y) {
    if (Double.isNaN(x) || Double.isNaN(y)) {
      // A NaN operand gives null; other doubles divide normally.
      return null;
    }
    else {
      return x/y;
    }
  }

  @Override
  protected Object op(BigRational x, BigRational y) {
    return x.divide(y);
  }

  @Override
  protected Object op(Complex x, Complex y) {
    return x.div(y);
  }

  @Override
  protected Object op(Fraction x, Fraction y) {
    return x.div(y);
  }

  @Override
  protected Instruction[][] getInstructions() {
    // Hands the base class division's own table, so lookups see the registrations made below.
    return DIV;
  }

  protected static Instruction register(Type to, Type from, Type... destination) {
    return register(DIV, to, from, destination);
  }

  // convert to floats then instruction will cover pairs of floats and complexes
  protected static Instruction[][] DIV = copy(ARITHMETIC);
  static {
    // All four boolean/integer pairings are registered with a DOUBLE destination in DIV, so those
    // divisions run as doubles.
    register(Type.BOOLEAN, Type.BOOLEAN, Type.DOUBLE);
    register(Type.BOOLEAN, Type.INTEGER, Type.DOUBLE);
    register(Type.INTEGER, Type.BOOLEAN, Type.DOUBLE);
    register(Type.INTEGER, Type.INTEGER, Type.DOUBLE);
  }
}
