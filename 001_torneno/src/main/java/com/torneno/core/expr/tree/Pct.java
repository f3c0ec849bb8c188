/*
 * Evaluates the postfix percentage operator by dividing its single operand by 100, choosing the
 * arithmetic from the operand's foundation type or its runtime value. It also writes the operand's
 * text or tokens followed by the operator token, so the operator always prints after its operand.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigNumber;
import com.torneno.core.data.Complex;
import com.torneno.core.data.Fraction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public final class Pct extends Tree {
  public Pct(final TokenText source, final Tree operand) {
    this(null, null, source, operand);
  }

  private Pct(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source,
      final Tree operand) {
    super(lexicalEvalPath, lexicalContext, source, operand);
  }

  protected Pct(final Pct copy, final Type cast) {
    super(copy, cast);
  }

  private Pct(final Pct copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Pct withChildren(final Tree[] body) {
    return new Pct(this, body);
  }

  @Override
  public Pct withCastType(final Type cast) {
    if (sameCastType(cast)) {
      return this;
    }

    return new Pct(this, cast);
  }

  @Override
  protected Pct defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new Pct(lexicalEvalPath, lexicalContext, source, getBody()[0]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, final boolean pretty) {
    sb.append(getBody()[0].toString(pretty));
    sb.append(getSource().toString(pretty));
    return sb;
  }

  @Override
  public void appendBodyTokens(final TokenCollection tokens, final Tree[] body) {
    getBody()[0].appendTokens(tokens);
    tokens.add(getSource());
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(final TokenCollection tokens, final Tree[] body) {
    // The operand comes first in the text, so the tokens prepended to the whole expression are the
    // ones attached to the operand's source token; there may be none.
    TokenCollection prependedTokens = getBody()[0].getSource().getPrepended();
    if (null != prependedTokens) {
      tokens.addAll(prependedTokens);
    }
    return tokens;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext asc, Value[] body) {
    Type base = null;
    try {
      base = body[0].getType().getFoundation();
    } catch (InvalidTypeException e) {
      throw new ParseTreeException("Could not obtain foundation type for percentage", e);
    }

    Object x = body[0].getValue();
    // A NaN Double is treated like null here, so both are rejected before any type branch runs.
    if (null == x || (x instanceof Double && ((Double) x).isNaN())) {
      throw new ExpressionRuntimeException("Expression uses null value in invalid location");
    }

    // This branch is checked first, so integer input also yields a Double: 50 becomes 0.5, not an
    // integer 0.
    if (base.equals(Type.INTEGER) || base.equals(Type.DOUBLE) || x instanceof Double) {
      double xval = body[0].doubleValue();
      if (Double.isNaN(xval)) {
        throw new ExpressionRuntimeException("Expression uses null value in invalid location");
      }
      return Type.DOUBLE.valueOf(xval / 100);
    }

    // BigNumber results are returned as BIG_RATIONAL whatever the operand's own type was, so 25 as
    // a BigNumber yields a rational 0.25.
    if (x instanceof BigNumber) {
      BigNumber n = (BigNumber) x;
      BigNumber v = n.divide(BigNumber.ONE_HUNDRED);
      return Type.BIG_RATIONAL.valueOf(v);
    }

    if (base.equals(Type.COMPLEX)) {
      Complex c = (Complex) x;
      return Type.COMPLEX.valueOf(c.percentage());
    }

    if (base.equals(Type.FRACTION)) {
      Fraction f = (Fraction) x;
      return Type.FRACTION.valueOf(f.percentage());
    }

    // Lists are divided element by element, but the result keeps the operand's own type rather
    // than a fixed list type; {10, 20} becomes {0.1, 0.2}.
    if (x instanceof Double[]) {
      Double[] input = (Double[]) x;
      int length = input.length;
      Double[] doubledArray = Type.DOUBLE.newArray(length);

      for (int i = 0; i < length; i++) {
        // A single null or NaN element fails the whole list, so no partial result is returned.
        if (null == input[i] || input[i].isNaN()) {
          throw new ExpressionRuntimeException("Expression uses null value in invalid location");
        }
        doubledArray[i] = input[i] / 100.0;
      }

      return body[0].getType().valueOf(doubledArray);
    }

    if (x instanceof BigNumber[]) {
      BigNumber[] input = (BigNumber[]) x;
      int length = input.length;
      BigNumber[] bnArray = Type.BIG_RATIONAL.newArray(length);

      for (int i = 0; i < length; i++) {
        if (null == input[i]) {
          throw new ExpressionRuntimeException("Expression uses null value in invalid location");
        }
        bnArray[i] = input[i].divide(BigNumber.ONE_HUNDRED);
      }

      return body[0].getType().valueOf(bnArray);
    }

    // This is reached for any operand that matched no branch above, such as text.
    throw new ParseTreeException("Invalid percentage: Cannot make percentage of type " + body[0].getType().getTypeName());

  }

}
