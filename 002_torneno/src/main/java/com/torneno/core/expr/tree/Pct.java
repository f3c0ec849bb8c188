/*
 * Implements the postfix percent operator: the operand prints before the percent token, and
 * evaluation divides the operand by 100. The branch is chosen from the operand's foundation type
 * and runtime value. Integers and doubles become doubles, rationals stay exact, complex and
 * fraction values use their own percentage method, and double or rational arrays are divided
 * element by element. Null or NaN input raises an ExpressionRuntimeException.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.data.BigRational;
import com.torneno.core.data.Complex;
import com.torneno.core.data.Fraction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public final class Pct extends Tree implements Constants {

  public Pct(TokenText source, Tree operand) {
    this(null, null, source, operand);
  }

  private Pct(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree operand) {
    super(lexicalEvalPath, lexicalContext, source, operand);
  }

  protected Pct defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Pct(lexicalEvalPath, lexicalContext, this.source, getBody()[0]);
  }

  /**
   * Postfix order: an operand 50 and the percent token print as "50%".
   */
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    sb.append(getBody()[0].toString(includeComments));
    sb.append(getSource().toString(includeComments));
    return sb;
  }

  public void appendBodyTokens(TokenList tl, Tree[] body) {
    getBody()[0].appendTokens(tl);
    tl.add(getSource());
  }

  /**
   * Because the operand is printed first, tokens attached before the operand's source are carried
   * up to come before the whole expression.
   */
  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body) {
    //Pct is not valid unless its child is the first token.
    final TokenList prepended = getBody()[0].getSource().getPrepended();
    if (prepended != null) {
      tl.addAll(prepended);
    }
    return tl;
  }

  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    Type foundation = null;
    try {
      foundation = body[0].getType().getFoundation();
    } catch (InvalidTypeException e) {
      throw new ParseTreeException("Could not obtain foundation type for percentage", e);
    }
    Object value = body[0].getValue();
    // A null or NaN scalar is rejected before any arithmetic, so none of the branches below sees a
    // missing value.
    if (null != value && !(value instanceof Double && ((Double)value).isNaN())) {
      // This test comes first, so an integer such as 50 becomes the double 0.5 rather than staying
      // an integer.
      if (foundation.equals(Type.INTEGER) || foundation.equals(Type.DOUBLE) || value instanceof Double) {
        return Type.DOUBLE.valueOf(Double.valueOf(body[0].doubleValue() / 100.0));
      }
      else if (value instanceof BigRational) {
        BigRational b = (BigRational) value;
        BigRational c = b.divide(BigRational.valueOf(100));
        return Type.BIG_RATIONAL.valueOf(c);
      }
      else if (foundation.equals(Type.COMPLEX)) {
        return Type.COMPLEX.valueOf(((Complex) value).percentage());
      }
      else if (foundation.equals(Type.FRACTION)) {
        return Type.FRACTION.valueOf(((Fraction) value).percentage());
      }
      else if (value instanceof Double[]) {
        Double[] source = (Double[]) ((Double[]) value);
        int length = source.length;
        Double[] result = Type.DOUBLE.newArray(length);
        for (int i = 0; i < length; i++) {
          if (null != source[i] && !source[i].isNaN()) {
            result[i] = Double.valueOf(source[i].doubleValue() / 100.0);
          } else {
            throw new ExpressionRuntimeException("Expression uses null value in invalid location");
          }
        }
        // The result keeps the operand's own type instead of a fixed list type.
        return body[0].getType().valueOf(result);
      }
      else if (value instanceof BigRational[]) {
        BigRational[] source = (BigRational[]) ((BigRational[]) value);
        int length = source.length;
        BigRational[] result = Type.BIG_RATIONAL.newArray(length);
        for (int i = 0; i < length; i++) {
          if (null != source[i]) {
            result[i] = source[i].divide(BigRational.valueOf(100));
          } else {
            throw new ExpressionRuntimeException("Expression uses null value in invalid location");
          }
        }
        return body[0].getType().valueOf(result);
      }
      else {
        // Values of other types, for example text, have no percentage and are reported with their
        // type name.
        throw new ParseTreeException("Invalid percentage: Cannot make percentage of type " +
                    body[0].getType().getTypeName());
      }
    } else {
      throw new ExpressionRuntimeException("Expression uses null value in invalid location");
    }

  }
}
