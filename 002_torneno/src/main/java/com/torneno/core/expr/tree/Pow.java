/*
 * Implements the exponent operator on top of `Arithmetic`'s operator machinery. `combine` rejects
 * an empty-string exponent, delegates type resolution to the shared arithmetic table, and widens
 * integer list results to double lists. The `op` overloads compute the power for int, double and
 * `BigRational` operands, with fixed results for certain edge inputs.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public final class Pow extends Arithmetic {

  public Pow(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Pow(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  public Pow(TokenText source) {
    super(source);
  }

  @Override
  protected Pow defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    final Tree[] body = getBody();
    // Rebinds the same base and exponent trees to the given lexical path and context.
    return new Pow(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected OperatorResult combine(Value x, Value y, Session session) throws ScriptException {
    // An exponent whose value is the empty string is rejected with `IllegalArgumentException`
    // before any type resolution.
    if("".equals(y.getValue()))
      throw new IllegalArgumentException("Invalid exponent value");
    else {
      final OperatorResult r = combine(POW, "exponentiate", x, y, session);
      final Type rType = r.getReturnType();
      // When the resolved result is a list of integers, both operands are cast to list-of-double
      // storage and the result type is list of double, so element-wise powers of lists come out as
      // doubles.
      if (rType.isListType() && rType.typeOf().equals(Type.INTEGER)) {
        return new OperatorResult(
          Type.LIST_OF_DOUBLE,
          Type.LIST_OF_DOUBLE,
          Type.LIST_OF_DOUBLE.castStorage(x, session),
          Type.LIST_OF_DOUBLE.castStorage(y, session)
         );
      }
      else
        return r;
    }
  }

  @Override
  protected Object op(int x, int y) {
    // Either operand equal to `Integer.MIN_VALUE` yields null; the other listed edge cases return
    // 0 or null before `Math.pow` is called.
    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
      return null;
    if (x == 0 && (y < 0 || y == Integer.MAX_VALUE))
      return 0;
    if ((x == -Integer.MAX_VALUE && y == 0) ||
        (x <= 1 && y == Integer.MAX_VALUE) ||
        (x == Integer.MAX_VALUE && y == 0))
      return null;
    double result = Math.pow((double) x, (double) y);
    // The rounded result is clamped to the range [-Integer.MAX_VALUE, Integer.MAX_VALUE]. For
    // example, 2^3 gives 8, while 2^40 (about 1.1e12) gives `Integer.MAX_VALUE`.
    long rounded = Math.round(result);
    if (rounded < -Integer.MAX_VALUE)
      return (-Integer.MAX_VALUE);
    else if (rounded > Integer.MAX_VALUE)
      return (Integer.MAX_VALUE);
    else
      return (new Integer((int) rounded));
  }

  @Override
  protected Object op(double x, double y) {
    if (Double.isNaN(x) || Double.isNaN(y))
      return null;
    // Returns 0.0 where `Math.pow` would give infinity for a zero base and a negative exponent; a
    // NaN operand yields null.
    if (x == 0 && y < 0)
      return 0.0;
    return Math.pow(x, y);
  }

  @Override
  protected Object op(BigRational x, BigRational y) {
    // The exponent is taken from `intValue()` of the rational, and `x` is raised to that int
    // power.
    int exp = y.intValue();
    return x.pow(exp);
  }

  /**
   * Reuses the instruction table of `Arithmetic` to resolve operand and result types.
   */
  static protected final RelationalOperator.Instruction[][] POW = ARITHMETIC;
}
