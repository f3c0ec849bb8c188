/*
 * Base for binary arithmetic operators on evaluated operands. eval first parses a string operand
 * when the other operand is a number. It then asks the subclass's combine to bring both operands
 * to one representation and a return type. Finally it dispatches on the runtime class of the left
 * result to the matching op overload, either on scalars or element by element on arrays. The op
 * defaults all throw, so a subclass supports only the kinds it overrides. A single static table,
 * filled once in the static block, maps operand type pairs to result types and is shared by every
 * subclass through getInstructions and register.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigNumber;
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
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.ParseText;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public abstract class Arithmetic extends RelationalOperator  {

  public Arithmetic(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText name, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, name, x, y);
  }

  public Arithmetic(TokenText source) {
    super(null, null, source);
  }

  protected Arithmetic(Arithmetic copy, Type castType) {
    super(copy, castType);
  }

  protected Arithmetic(Arithmetic copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, final Value[] body) throws ScriptException {
    // Only the session is needed; the path and context are not used past this point.
    return eval(context.getSession(), body);
  }

  public Value eval(final Session session, final Value[] body) throws ScriptException {
    Value left = body[0];
    Value right = body[1];
    final Object leftValue = left.getValue();
    final Object rightValue = right.getValue();

    //Parse a string operand when the other operand is numeric
    if (leftValue instanceof String && rightValue instanceof Number) {
      try {
        left = ParseText.parse((String)leftValue, true, session);
      } catch (Exception e) {
        //Do nothing
      }
    } else if (rightValue instanceof String && leftValue instanceof Number) {
      try {
        right = ParseText.parse((String)rightValue, true, session);
      } catch (Exception e) {
        //Do nothing
      }
    }

    try {

      // combine decides the return type and the converted operands that every branch below relies
      // on.
      final OperatorResult r = combine(left, right, session);
      final Type t = r.getReturnType();

      Object x = r.getX();
      Object y = r.getY();

      //A null operand gives a null result
      if (x == null || y == null){
        return t.valueOf(null);
      }

      // Only x's class is tested. y is cast to the same class, which relies on combine returning
      // both operands in one representation.
      if (x instanceof Integer) {
        final int xv = ((Number)x).intValue();
        final int yv = ((Number)y).intValue();
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Double) {
        final double xv = ((Number)x).doubleValue();
        final double yv = ((Number)y).doubleValue();
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Integer[]) {
        final Integer[] castX = (Integer[])x;
        final Integer[] castY = (Integer[])y;
        // The result array takes the return type's element class and x's length. y is indexed up
        // to that same length.
        final Object[] result = t.typeOf().newArray(castX.length);
        for (int i = 0; i < castX.length; i++) {
          final Number xvo = castX[i];
          final Number yvo = castY[i];
          // A pair with a null element is skipped, leaving that slot as newArray created it.
          if (xvo != null && yvo != null) {
            final int xv = xvo.intValue();
            final int yv = yvo.intValue();
            result[i] = op(xv, yv);
          }
        }
        return t.valueOf(result);
      } else if (x instanceof Double[]) {
        final Double[] castX = (Double[])x;
        final Double[] castY = (Double[])y;
        final Object[] result = t.typeOf().newArray(castX.length);
        for (int i = 0; i < castX.length; i++) {
          final Number xvo = castX[i];
          final Number yvo = castY[i];
          if (xvo != null && yvo != null) {
            final double xv = xvo.doubleValue();
            final double yv = yvo.doubleValue();
            result[i] = op(xv, yv);
          }
        }
        return t.valueOf(result);
      } else if (x instanceof BigNumber) {
        final BigNumber xv = (BigNumber)x;
        final BigNumber yv = (BigNumber)y;
        return t.valueOf(op(xv, yv));
      } else if (x instanceof BigNumber[]) {
        final BigNumber[] castX = (BigNumber[])x;
        final BigNumber[] castY = (BigNumber[])y;
        final Object[] result = t.typeOf().newArray(castX.length);
        for (int i = 0; i < castX.length; i++) {
          final Number xvo = castX[i];
          final Number yvo = castY[i];
          if (xvo != null && yvo != null) {
            // The elements are read as Number and cast back to BigNumber for the BigNumber
            // overload.
            final BigNumber xv = (BigNumber)xvo;
            final BigNumber yv = (BigNumber)yvo;
            result[i] = op(xv, yv);
          }
        }
        return t.valueOf(result);
      } else if (x instanceof Complex) {
          final Complex xv = (Complex)x;
	        final Complex yv = (Complex)y;
	        return t.valueOf(op(xv, yv));
	    } else if (x instanceof Complex[]) {
	        final Complex[] castX = (Complex[])x;
	        final Complex[] castY = (Complex[])y;
	        final Object[] result = t.typeOf().newArray(castX.length);
	        // Each element pair goes to op, whether null or not.
	        for (int i = 0; i < castX.length; i++) {
	            final Complex xv = castX[i];
	            final Complex yv = castY[i];
	        	result[i] = op(xv, yv);
	        }
	        return t.valueOf(result);
      } else if (x instanceof Fraction) {
        final Fraction xv = (Fraction)x;
        final Fraction yv = (Fraction)y;
        return t.valueOf(op(xv, yv));
      } else if (x instanceof Fraction[]) {
        final Fraction[] castX = (Fraction[])x;
        final Fraction[] castY = (Fraction[])y;
        final Object[] result = t.typeOf().newArray(castX.length);
        for (int i = 0; i < castX.length; i++) {
          final Fraction xv = castX[i];
          final Fraction yv = castY[i];
          result[i] = op(xv, yv);
        }
        return t.valueOf(result);
      }
    } catch (InvalidTypeException e) {}

    // Reached when x matches no branch above, or when a type conversion failed.
    throw new ParseTreeException("Invalid type");
  }

  /**
   * Subclasses convert both operands and pick the result type returned in the OperatorResult.
   */
  protected abstract OperatorResult combine(Value left, Value right, Session session) throws ScriptException;

  protected Object op(int x, int y) throws ScriptException{
    // With these defaults, a subclass that overrides only the double overload fails on integer
    // operands with "Cannot perform operation on integers".
    throw new ParseTreeException("Cannot perform operation on integers");
  }

  protected Object op(double x, double y) throws ScriptException{
    throw new ParseTreeException("Cannot perform operation on doubles");
  }

  protected Object op(Complex x, Complex y) throws ScriptException {
	  throw new ParseTreeException("Cannot perform operation on complex numbers");
  }

  protected Object op(BigNumber x, BigNumber y) throws ScriptException{
    throw new ParseTreeException("Cannot perform operation on BigDecimal numbers");
  }

  protected Object op(Fraction x, Fraction y) throws ScriptException{
    throw new ParseTreeException("Cannot perform operation on fractions");
  }

  /**
   * One table is shared by Arithmetic and every subclass that registers through it.
   */
  private static final Instruction[][] ARITHMETIC = new Instruction[500][500];

  static {
    // Each call gives two operand types and then the result type. BIG_RATIONAL stays BIG_RATIONAL
    // with INTEGER or itself, but gives DOUBLE when paired with DOUBLE.
    register(Type.INTEGER, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.DOUBLE, Type.BIG_RATIONAL, Type.DOUBLE);
    register(Type.BIG_RATIONAL, Type.BIG_RATIONAL, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.INTEGER, Type.BIG_RATIONAL);
    register(Type.BIG_RATIONAL, Type.DOUBLE, Type.DOUBLE);

    //Boolean
    register(Type.BOOLEAN, Type.BOOLEAN, Type.INTEGER);
    // Booleans act as numbers. With BOOLEAN or INTEGER the result is INTEGER; with DOUBLE or
    // either string type it is DOUBLE.
    register(Type.BOOLEAN, Type.INTEGER, Type.INTEGER);
    register(Type.BOOLEAN, Type.DOUBLE, Type.DOUBLE);
    register(Type.BOOLEAN, Type.STRING, Type.DOUBLE);
    register(Type.BOOLEAN, Type.CHARSTRING, Type.DOUBLE);
    register(Type.BOOLEAN, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.BOOLEAN, Type.INTERVAL_D_S, Type.INTERVAL_D_S);

    //Integer
    register(Type.INTEGER, Type.BOOLEAN, Type.INTEGER);
    register(Type.INTEGER, Type.INTEGER, Type.INTEGER);
    register(Type.INTEGER, Type.DOUBLE, Type.DOUBLE);
    // Any pair with a string type gives DOUBLE. This matches the number parsing eval applies to
    // string operands.
    register(Type.INTEGER, Type.STRING, Type.DOUBLE);
    register(Type.INTEGER, Type.CHARSTRING, Type.DOUBLE);
    // An interval paired with a scalar keeps the interval's type, in either order.
    register(Type.INTEGER, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.INTEGER, Type.INTERVAL_D_S, Type.INTERVAL_D_S);

    //Double
    register(Type.DOUBLE, Type.BOOLEAN, Type.DOUBLE);
    register(Type.DOUBLE, Type.INTEGER, Type.DOUBLE);
    register(Type.DOUBLE, Type.DOUBLE, Type.DOUBLE);
    register(Type.DOUBLE, Type.STRING, Type.DOUBLE);
    register(Type.DOUBLE, Type.CHARSTRING, Type.DOUBLE);
    register(Type.DOUBLE, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.DOUBLE, Type.INTERVAL_D_S, Type.INTERVAL_D_S);

    //String
    register(Type.STRING, Type.BOOLEAN, Type.DOUBLE);
    register(Type.STRING, Type.INTEGER, Type.DOUBLE);
    register(Type.STRING, Type.DOUBLE, Type.DOUBLE);
    register(Type.STRING, Type.STRING, Type.DOUBLE);
    register(Type.STRING, Type.CHARSTRING, Type.DOUBLE);
    register(Type.STRING, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.STRING, Type.INTERVAL_D_S, Type.INTERVAL_D_S);

    //CharString
    register(Type.CHARSTRING, Type.BOOLEAN, Type.DOUBLE);
    register(Type.CHARSTRING, Type.INTEGER, Type.DOUBLE);
    register(Type.CHARSTRING, Type.DOUBLE, Type.DOUBLE);
    register(Type.CHARSTRING, Type.STRING, Type.DOUBLE);
    register(Type.CHARSTRING, Type.CHARSTRING, Type.DOUBLE);
    register(Type.CHARSTRING, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.CHARSTRING, Type.INTERVAL_D_S, Type.INTERVAL_D_S);

    //Interval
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
    // Two INTERVAL_D_S operands give DOUBLE. No INTERVAL_Y_M pair with itself or with INTERVAL_D_S
    // is registered here.
    register(Type.INTERVAL_D_S, Type.INTERVAL_D_S, Type.DOUBLE);

    // Complex
    register(Type.COMPLEX, Type.COMPLEX, Type.COMPLEX);
    // COMPLEX wins over INTEGER, DOUBLE and both string types, in either order. There is no
    // BOOLEAN or BIG_RATIONAL pairing with COMPLEX.
    register(Type.COMPLEX, Type.INTEGER, Type.COMPLEX);
    register(Type.COMPLEX, Type.DOUBLE, Type.COMPLEX);
    register(Type.COMPLEX, Type.STRING, Type.COMPLEX);
    register(Type.COMPLEX, Type.CHARSTRING, Type.COMPLEX);

    register(Type.INTEGER, Type.COMPLEX, Type.COMPLEX);
    register(Type.DOUBLE, Type.COMPLEX, Type.COMPLEX);
    register(Type.STRING, Type.COMPLEX, Type.COMPLEX);
    register(Type.CHARSTRING, Type.COMPLEX, Type.COMPLEX);

    // Fraction
    register(Type.FRACTION, Type.FRACTION, Type.FRACTION);
    // FRACTION follows the same pattern as COMPLEX, with the same operand types.
    register(Type.FRACTION, Type.INTEGER, Type.FRACTION);
    register(Type.FRACTION, Type.DOUBLE, Type.FRACTION);
    register(Type.FRACTION, Type.STRING, Type.FRACTION);
    register(Type.FRACTION, Type.CHARSTRING, Type.FRACTION);

    register(Type.INTEGER, Type.FRACTION, Type.FRACTION);
    register(Type.DOUBLE, Type.FRACTION, Type.FRACTION);
    register(Type.STRING, Type.FRACTION, Type.FRACTION);
    register(Type.CHARSTRING, Type.FRACTION, Type.FRACTION);
  }

  protected static Instruction[][] getArithmeticInstructions() {
    // Hands subclasses the result of copy(ARITHMETIC) as a starting table, whereas getInstructions
    // below returns the shared table itself.
    return copy(ARITHMETIC);
  }

  @Override
  protected Instruction[][] getInstructions() {
    // Returns the live shared array, so any write to it affects every Arithmetic operator.
    return ARITHMETIC;
  }

  protected static Instruction register(Type to, final Type from, final Type... destination) {
    // Resolves to the inherited static register that takes a table. Calls from subclasses
    // therefore add rows to the one shared ARITHMETIC table.
    return Arithmetic.register(ARITHMETIC, to, from, destination);
  }
}
