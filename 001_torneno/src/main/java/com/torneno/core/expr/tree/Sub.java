/*
 * Implements the binary subtraction operator as an Arithmetic tree node. The typed op overloads
 * compute primitive and numeric-object differences: int and double return null when either operand
 * is Integer.MIN_VALUE or NaN, while BigNumber, Complex and Fraction call their own subtraction.
 * combine hands evaluation to the inherited dispatch together with the static SUB instruction
 * table. That table starts from getArithmeticInstructions() and is extended in the static block
 * with pairings of date, time, timestamp, string, number and interval types. withChildren,
 * withCastType and defer0 each return new Sub nodes built by the copy or lexical constructors.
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

public final class Sub extends Arithmetic {

  public Sub(TokenText source, Tree x, Tree y) {
    // The public two-operand form leaves the lexical path and context null; defer0 is what
    // supplies them.
    this(null, null, source, x, y);
  }

  @SuppressWarnings("SameParameterValue")
  private Sub(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  public Sub(TokenText source) {
    super(source);
  }

  protected Sub(Sub copy, Type castType) {
    super(copy, castType);
  }

  private Sub(Sub copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Sub withChildren(Tree[] body) {
    return new Sub(this, body);
  }

  @Override
  public Sub withCastType(Type castType) {
    // Returns this unchanged when the cast type already matches, so no copy is made.
    return sameCastType(castType) ? this : new Sub(this, castType);
  }

  @Override
  protected Sub defer0(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    // Reads exactly two children and passes them back in the positions of x and y; a body shorter
    // than two throws ArrayIndexOutOfBoundsException.
    return new Sub(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected OperatorResult combine(Value x, Value y, Session session) throws ScriptException {
    // Passes the shared SUB table and the name "sub" to the inherited combine overload.
    return combine(SUB, "sub", x, y, session);
  }

  @Override
  protected Object op(int x, int y) {
    // For example, 7 and 3 give 4. The difference uses plain int arithmetic, so Integer.MAX_VALUE
    // - (-1) wraps to Integer.MIN_VALUE.
    return (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) ? (Object) Integer.valueOf(x - y) : null;
  }

  @Override
  protected Object op(double x, double y) {
    // Only NaN is filtered: infinities pass through, so +Infinity minus +Infinity yields a Double
    // holding NaN rather than null.
    return (!Double.isNaN(x) && !Double.isNaN(y)) ? (Object) Double.valueOf(x - y) : null;
  }

  @Override
  protected Object op(BigNumber x, BigNumber y) {
    // This overload and the Complex and Fraction ones call the left value's own method, so a null
    // left operand throws NullPointerException.
    return x.subtract(y);
  }

  @Override
  protected Object op(Complex x, Complex y) {
    return x.sub(y);
  }

  @Override
  protected Object op(Fraction x, Fraction y) throws ScriptException {
    return x.sub(y);
  }

  @Override
  protected RelationalOperator.Instruction[][] getInstructions() {
    // A single static table is shared by every Sub instance.
    return SUB;
  }

  protected static RelationalOperator.Instruction register(Type to, Type from, Type ... destination) {
    // Fixes the target table to SUB, so the static block below extends only subtraction's
    // instructions.
    return register(SUB, to, from, destination);
  }

  /**
   * Declared before the static block: Java runs static initializers in source order, so SUB
   * already holds the base table when the register calls below use it. Moving it below the block
   * would pass null to register.
   */
  private static final RelationalOperator.Instruction[][] SUB = getArithmeticInstructions();
  static {
    // Numeric and string types are paired here with each date or time type. Every _WITH_TZ variant
    // maps to the plain DATE or TIMESTAMP destination.
    register(Type.INTEGER, Type.DATE, Type.DATE);
    register(Type.INTEGER, Type.DATE_WITH_TZ, Type.DATE);
    register(Type.INTEGER, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.INTEGER, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.INTEGER, Type.TIME, Type.TIME);
    register(Type.DOUBLE, Type.DATE, Type.DATE);
    register(Type.DOUBLE, Type.DATE_WITH_TZ, Type.DATE);
    register(Type.DOUBLE, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.DOUBLE, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.DOUBLE, Type.TIME, Type.TIME);
    register(Type.STRING, Type.DATE, Type.DATE);
    register(Type.STRING, Type.DATE_WITH_TZ, Type.DATE);
    register(Type.STRING, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.STRING, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.STRING, Type.TIME, Type.TIME);
    register(Type.CHARSTRING, Type.DATE, Type.DATE);
    register(Type.CHARSTRING, Type.DATE_WITH_TZ, Type.DATE);
    register(Type.CHARSTRING, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.CHARSTRING, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.CHARSTRING, Type.TIME, Type.TIME);
    // A date paired with a number or a year-month interval keeps the DATE destination.
    register(Type.DATE, Type.INTEGER, Type.DATE);
    register(Type.DATE, Type.DOUBLE, Type.DATE);
    register(Type.DATE, Type.INTERVAL_Y_M, Type.DATE);
    // This four-argument form lists two destinations, DOUBLE then TIMESTAMP, for a date paired
    // with a time or a day-second interval; the timestamp rows below use the same form.
    register(Type.DATE, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.DATE, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.INTEGER, Type.DATE);
    register(Type.DATE_WITH_TZ, Type.DOUBLE, Type.DATE);
    // In this block only the _WITH_TZ date is paired with STRING and CHARSTRING; plain DATE has no
    // string row here.
    register(Type.DATE_WITH_TZ, Type.STRING, Type.DATE);
    register(Type.DATE_WITH_TZ, Type.CHARSTRING, Type.DATE);
    register(Type.DATE_WITH_TZ, Type.INTERVAL_Y_M, Type.DATE);
    register(Type.DATE_WITH_TZ, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    // A timestamp can subtract integer, double, and string
    register(Type.TIMESTAMP, Type.INTEGER, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.STRING, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.CHARSTRING, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    // A timestamp with a timezone can subtract integer, double, and string
    register(Type.TIMESTAMP_WITH_TZ, Type.INTEGER, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.STRING, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.CHARSTRING, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    // A time can subtract integer, double, and string
    register(Type.TIME, Type.INTEGER, Type.TIME);
    register(Type.TIME, Type.DOUBLE, Type.TIME);
    register(Type.TIME, Type.STRING, Type.TIME);
    register(Type.TIME, Type.CHARSTRING, Type.TIME);
    // A time with a day-second interval stays TIME, while a time with any date or timestamp lists
    // DOUBLE then TIMESTAMP.
    register(Type.TIME, Type.INTERVAL_D_S, Type.TIME);
    register(Type.TIME, Type.DATE, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIME, Type.DATE_WITH_TZ, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIME, Type.TIMESTAMP, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIME, Type.TIMESTAMP_WITH_TZ, Type.DOUBLE, Type.TIMESTAMP);
    // Time paired with time lists INTEGER then TIME as destinations.
    register(Type.TIME,  Type.TIME, Type.INTEGER, Type.TIME);
    // interval types
    register(Type.INTERVAL_Y_M, Type.INTERVAL_Y_M, Type.INTERVAL_Y_M);
    register(Type.INTERVAL_Y_M, Type.DATE, Type.DATE);
    register(Type.INTERVAL_Y_M, Type.DATE_WITH_TZ, Type.DATE);
    register(Type.INTERVAL_Y_M, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.INTERVAL_Y_M, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.INTERVAL_D_S, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    register(Type.INTERVAL_D_S, Type.DATE, Type.DATE);
    register(Type.INTERVAL_D_S, Type.DATE_WITH_TZ, Type.DATE);
    register(Type.INTERVAL_D_S, Type.TIMESTAMP, Type.TIMESTAMP);
    register(Type.INTERVAL_D_S, Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP);
    register(Type.INTERVAL_D_S, Type.INTERVAL_D_S, Type.INTERVAL_D_S);
    register(Type.INTERVAL_D_S, Type.TIME, Type.INTERVAL_D_S);
    // Timestamp - Timestamp are interval d seconds
    register(Type.TIMESTAMP, Type.TIMESTAMP, Type.INTERVAL_D_S);
    // The _WITH_TZ and DATE variants on the second side also yield INTERVAL_D_S.
    register(Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
    register(Type.TIMESTAMP, Type.DATE, Type.INTERVAL_D_S);
    register(Type.TIMESTAMP, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
    // Timestamp with timezone minus timestamp or date is an interval in days and seconds
    register(Type.TIMESTAMP_WITH_TZ, Type.DATE, Type.INTERVAL_D_S);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP, Type.INTERVAL_D_S);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
    register(Type.TIMESTAMP_WITH_TZ, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
    // Date - Date are interval d's
    register(Type.DATE, Type.DATE, Type.INTERVAL_D_S);
    register(Type.DATE, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
    register(Type.DATE, Type.TIMESTAMP, Type.INTERVAL_D_S);
    register(Type.DATE, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
    // Date minus timestamp or date are interval in d's
    register(Type.DATE_WITH_TZ, Type.DATE, Type.INTERVAL_D_S);
    // As with plain DATE, every pairing of DATE_WITH_TZ with a date or timestamp type yields
    // INTERVAL_D_S.
    register(Type.DATE_WITH_TZ, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
    register(Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.INTERVAL_D_S);
    register(Type.DATE_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
    // These subtract through the double representation.
    register(Type.DATE, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.DATE, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.DATE_WITH_TZ, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
    register(Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
  }
}
