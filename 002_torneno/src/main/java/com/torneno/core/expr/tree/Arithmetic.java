/*
 * Evaluates a binary arithmetic operator over two operands that are already evaluated. First, when
 * one operand is a Number and the other a String, eval tries to parse the String into a typed
 * value. It then asks the subclass's combine for a result type and coerced operands, and
 * dispatches on the runtime class of the left operand to one of the op overloads, element by
 * element for arrays. Subclasses supply combine and override only the op overloads they support;
 * the rest throw. The static block fills the shared ARITHMETIC table with a result type for each
 * operand-type pair, and getInstructions hands that table to the superclass.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigRational;
import com.torneno.core.data.Complex;
import com.torneno.core.data.Fraction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.ParseText;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public abstract class Arithmetic extends RelationalOperator {
  public Arithmetic(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText name, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, name, x, y);
  }
  /**
   * Builds a node that has only source text, with no operands, lexical path or context.
   */
  public Arithmetic(TokenText source) {
    super(null, null, source, null, null);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    Value left = body[0];
    Value right = body[1];
    // When one side is a number and the other is a String, try to parse the String into its inferred type
    // (e.g. a date) before combining.
    Object leftValue = left.getValue();
    Object rightValue = right.getValue();
    // Only one side is parsed, and only when the other side is a Number. Two Strings, or a String
    // with a non-Number, reach combine unchanged.
    if (leftValue instanceof String && rightValue instanceof Number) {
      try {
        // If parsing throws, left keeps the original String Value, so combine still sees a String.
        left = ParseText.parse((String) leftValue, true, context.getSession());
      } catch (Exception exe) {
        //Ignoring exception here, and then we will fall through to the regular logic.
      }
    } else if (rightValue instanceof String && leftValue instanceof Number) {
      try {
        right = ParseText.parse((String) rightValue, true, context.getSession());
      } catch (Exception exe) {
        //Ignoring exception here, and then we will fall through to the regular logic.
      }
    }
    try {
      // combine chooses the result type and returns both operands in one representation, so the
      // branches below test only x's class and cast y the same way. A class not listed here ends
      // at the Invalid type error.
      OperatorResult r = combine(left, right, context.getSession());
      Type t = r.getReturnType();
      Object x = r.getX();
      Object y = r.getY();
      // A null on either side yields the result type's null rather than an error.
      if (x == null || y == null) {
        return t.valueOf(null);
      } else if (x instanceof Integer) {
        int xv = ((Number)x).intValue();
        int yv = ((Number)y).intValue();
        // For example, if combine returned the Integers 7 and 3, op(int, int) receives 7 and 3 and
        // t.valueOf wraps whatever Object it returns.
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Double) {
        double xv = ((Number)x).doubleValue();
        double yv = ((Number)y).doubleValue();
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Integer[]) {
        // The result type creates an array of x's length, and y is read at the same indices.
        int length = Array.getLength(x);
        Object result = t.typeOf().newArray(length);
        for (int i = 0; i < length; i++) {
          Number xvo = (Number) Array.get(x, i);
          Number yvo = (Number) Array.get(y, i);
          if(xvo != null && yvo != null) { // Treat nulls as missing values, not 0 (propagate null)
            int xv = xvo.intValue();
            int yv = yvo.intValue();
            Array.set(result, i, op(xv, yv));
          }
        }
        return t.valueOf(result);
      } else if (x instanceof Double[]) {
        int length = Array.getLength(x);
        Object result = t.typeOf().newArray(length);
        for (int i = 0; i < length; i++) {
          Number xvo = (Number) Array.get(x, i);
          Number yvo = (Number) Array.get(y, i);
          if(xvo != null && yvo != null) {
            double xv = xvo.doubleValue();
            double yv = yvo.doubleValue();
            Array.set(result, i, op(xv, yv));
          }
        }
        return t.valueOf(result);
      } else if (x instanceof BigRational) {
        BigRational xv = (BigRational)x;
        BigRational yv = (BigRational)y;
        return t.valueOf(op(xv, yv));
      } else if (x instanceof BigRational[]) {
        int length = Array.getLength(x);
        Object result = t.typeOf().newArray(length);
        for (int i = 0; i < length; i++) {
          // Elements are read as Number for the null check, then cast to BigRational for op.
          Number xvo = (Number)Array.get(x, i);
          Number yvo = (Number)Array.get(y, i);
          if(xvo != null && yvo != null) {
            BigRational xv = (BigRational) xvo;
            BigRational yv = (BigRational) yvo;
            Array.set(result, i, op(xv, yv));
          }
        }
        return t.valueOf(result);
      } else if (x instanceof Complex) {
        Complex xv = (Complex) x;
        Complex yv = (Complex) y;
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Complex[]) {
        int length = Array.getLength(x);
        Object result = t.typeOf().newArray(length);
        for (int i = 0; i < length; i++){
          Complex xv = (Complex) Array.get(x, i);
          Complex yv = (Complex) Array.get(y, i);
          Array.set(result, i, op(xv, yv));
        }
        return t.valueOf(result);
      } else if (x instanceof Fraction) {
        Fraction xv = (Fraction) x;
        Fraction yv = (Fraction) y;
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Fraction[]) {
        int length = Array.getLength(x);
        Object result = t.typeOf().newArray(length);
        for (int i = 0; i < length; i++) {
          Fraction xv = (Fraction) Array.get(x, i);
          Fraction yv = (Fraction) Array.get(y, i);
          Array.set(result, i, op(xv, yv));
        }
        return t.valueOf(result);
      }
    } catch (InvalidTypeException e) {
      // Falls through to the "Invalid type" error below
    }
    // Reached when x has none of the listed classes, or when an InvalidTypeException was thrown
    // inside the try block.
    throw new ParseTreeException("Invalid type");
  }

  /**
   * Each subclass must return the result type plus operands in a matching representation. That
   * representation decides which op overload eval calls.
   */
  protected abstract OperatorResult combine(Value left, Value right, Session s) throws ScriptException;

  /**
   * The default op overloads throw ParseTreeException. A subclass overrides only those for the
   * operand kinds it handles, so an unsupported kind fails with a message naming that kind.
   */
  protected Object op(int x, int y) throws ScriptException {
    throw new ParseTreeException("Cannot perform operation on integers");
  }

  protected Object op(double x, double y) throws ScriptException {
    throw new ParseTreeException("Cannot perform operation on doubles");
  }

  protected Object op(Complex x, Complex y) throws ScriptException {
    throw new ParseTreeException("Cannot perform operation on complex numbers");
  }

  protected Object op(BigRational x, BigRational y) throws ScriptException {
    throw new ParseTreeException("Cannot perform operation on BigDecimal numbers");
  }

  protected Object op(Fraction x, Fraction y) throws ScriptException {
    throw new ParseTreeException("Cannot perform operation on fractions");
  }

  /**
   * Because the field is static, one table is shared by every Arithmetic subclass. The static
   * block writes into it through register, and getInstructions returns it.
   */
  protected static final Instruction[][] ARITHMETIC = new Instruction[500][500];

  static {

    // Each call pairs two operand types with a result type. For example, INTEGER with BIG_RATIONAL
    // gives BIG_RATIONAL, while DOUBLE and BIG_RATIONAL give DOUBLE in either order.
    register(Type.INTEGER, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.DOUBLE, Type.BIG_RATIONAL, Type.DOUBLE);
    register(Type.BIG_RATIONAL, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.INTEGER, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.DOUBLE, Type.DOUBLE);
    // Booleans combine like integers: BOOLEAN with BOOLEAN or with INTEGER gives INTEGER.
    register(Type.BOOLEAN, Type.BOOLEAN, Type.INTEGER);
    register(Type.BOOLEAN, Type.INTEGER, Type.INTEGER);
    register(Type.BOOLEAN, Type.DOUBLE, Type.DOUBLE);
    register(Type.BOOLEAN, Type.STRING, Type.DOUBLE);
    register(Type.BOOLEAN, Type.CHARSTRING, Type.DOUBLE);
    register(Type.BOOLEAN, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.BOOLEAN, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    register(Type.INTEGER, Type.BOOLEAN, Type.INTEGER);
    register(Type.INTEGER, Type.INTEGER, Type.INTEGER);
    register(Type.INTEGER, Type.DOUBLE, Type.DOUBLE);
    register(Type.INTEGER, Type.STRING, Type.DOUBLE);
    register(Type.INTEGER, Type.CHARSTRING, Type.DOUBLE);
    register(Type.INTEGER, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.INTEGER, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    register(Type.DOUBLE, Type.BOOLEAN, Type.DOUBLE);
    register(Type.DOUBLE, Type.INTEGER, Type.DOUBLE);
    register(Type.DOUBLE, Type.DOUBLE, Type.DOUBLE);
    register(Type.DOUBLE, Type.STRING, Type.DOUBLE);
    register(Type.DOUBLE, Type.CHARSTRING, Type.DOUBLE);
    register(Type.DOUBLE, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.DOUBLE, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    // String and charstring operands paired with numbers, booleans or each other give DOUBLE.
    // Paired with an interval, they give that interval type.
    register(Type.STRING, Type.BOOLEAN, Type.DOUBLE);
    register(Type.STRING, Type.INTEGER, Type.DOUBLE);
    register(Type.STRING, Type.DOUBLE, Type.DOUBLE);
    register(Type.STRING, Type.STRING, Type.DOUBLE);
    register(Type.STRING, Type.CHARSTRING, Type.DOUBLE);
    register(Type.STRING, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.STRING, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    register(Type.CHARSTRING, Type.BOOLEAN, Type.DOUBLE);
    register(Type.CHARSTRING, Type.INTEGER, Type.DOUBLE);
    register(Type.CHARSTRING, Type.DOUBLE, Type.DOUBLE);
    register(Type.CHARSTRING, Type.STRING, Type.DOUBLE);
    register(Type.CHARSTRING, Type.CHARSTRING, Type.DOUBLE);
    register(Type.CHARSTRING, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.CHARSTRING, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    register(Type.INTERVAL_Y_M, Type.BOOLEAN, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_Y_M, Type.INTEGER, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_Y_M, Type.DOUBLE, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_Y_M, Type.STRING, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_Y_M, Type.CHARSTRING, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_D_S, Type.BOOLEAN, Type.INTERVAL_D_S);
    register(Type.INTERVAL_D_S, Type.INTEGER, Type.INTERVAL_D_S);
    register(Type.INTERVAL_D_S, Type.DOUBLE, Type.INTERVAL_D_S);
    register(Type.INTERVAL_D_S, Type.STRING, Type.INTERVAL_D_S);
    register(Type.INTERVAL_D_S, Type.CHARSTRING, Type.INTERVAL_D_S);
    // Two day-second intervals give DOUBLE rather than an interval.
    register(Type.INTERVAL_D_S, Type.INTERVAL_D_S, Type.DOUBLE);
    // COMPLEX will expand through coercion any of these types
    register(Type.COMPLEX, Type.COMPLEX, Type.COMPLEX);
    register(Type.COMPLEX, Type.INTEGER, Type.COMPLEX);
    register(Type.COMPLEX, Type.DOUBLE, Type.COMPLEX);
    register(Type.COMPLEX, Type.STRING, Type.COMPLEX);
    register(Type.COMPLEX, Type.CHARSTRING, Type.COMPLEX);
    register(Type.INTEGER, Type.COMPLEX, Type.COMPLEX);
    register(Type.DOUBLE, Type.COMPLEX, Type.COMPLEX);
    register(Type.STRING, Type.COMPLEX, Type.COMPLEX);
    register(Type.CHARSTRING, Type.COMPLEX, Type.COMPLEX);
    // FRACTION will expand through coercion any of these types
    register(Type.FRACTION, Type.FRACTION, Type.FRACTION);
    register(Type.FRACTION, Type.INTEGER, Type.FRACTION);
    register(Type.FRACTION, Type.DOUBLE, Type.FRACTION);
    register(Type.FRACTION, Type.STRING, Type.FRACTION);
    register(Type.FRACTION, Type.CHARSTRING, Type.FRACTION);
    register(Type.INTEGER, Type.FRACTION, Type.FRACTION);
    register(Type.DOUBLE, Type.FRACTION, Type.FRACTION);
    register(Type.STRING, Type.FRACTION, Type.FRACTION);
    register(Type.CHARSTRING, Type.FRACTION, Type.FRACTION);
  }

  @Override
  protected Instruction[][] getInstructions() { return ARITHMETIC; }

  /**
   * Always writes into ARITHMETIC through the superclass's table-taking register. The static block
   * ignores the Instruction it returns.
   */
  protected static Instruction register(Type to, Type from, Type... destination) {
    return register(ARITHMETIC, to, from, destination);
  }
}
