/*
 * Implements the addition operator as an Arithmetic tree node over two operand trees. combine
 * hands the shared Arithmetic logic the ADD instruction table and the name "add", and the op
 * overloads give the sum for int, double, BigRational, Complex and Fraction operands. ADD starts
 * from copy(ARITHMETIC), and the static block then registers extra type rules that pair integers,
 * doubles, strings and intervals with dates, timestamps and times. defer0 rebuilds the node with a
 * lexical eval path and context and keeps the same source and operands.
 */
package com.torneno.core.expr.tree;

import static com.torneno.core.expr.portable.Type.*;

import com.torneno.core.data.BigRational;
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

public class Add extends Arithmetic {

  /**
   * Entry point for parsed expressions: the lexical path and context stay null until defer0 binds
   * them.
   */
  public Add(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Add(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  /**
   * Passes only the source text to Arithmetic; no operand trees are given through this
   * constructor.
   */
  public Add(TokenText source) {
    super(source);
  }

  @Override
  protected Add defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Reads the two operands from the body in order, so the body must hold at least two trees.
    Tree[] body = getBody();
    return new Add(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected OperatorResult combine(Value x, Value y, Session session) throws ScriptException {
    // All type dispatch is delegated to the Arithmetic combine, keyed by the ADD table and the
    // operator name "add".
    return super.combine(ADD, "add", x, y, session);
  }

  @Override
  protected Object op(int x, int y) {
    // If either operand equals Integer.MIN_VALUE the result is null instead of a sum; otherwise
    // this is plain int addition, so 3 and 4 give 7.
    return (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) ? null : (x + y);
  }

  @Override
  protected Object op(double x, double y) {
    // A NaN operand yields null rather than NaN; infinities are not checked, so 1.0 plus positive
    // infinity returns positive infinity.
    return (Double.isNaN(x) || Double.isNaN(y)) ? null : (x + y);
  }

  @Override
  protected Object op(BigRational x, BigRational y) throws ScriptException {
    return x.add(y);
  }

  @Override
  protected Object op(Complex x, Complex y) throws ScriptException {
    return x.add(y);
  }

  @Override
  protected Object op(Fraction x, Fraction y) throws ScriptException {
    return x.add(y);
  }

  @Override
  protected RelationalOperator.Instruction[][] getInstructions() {
    return ADD;
  }

  /**
   * Fixes the target table to ADD, so each call in the static block adds a rule keyed by the to
   * and from types, with one or more destination types.
   */
  protected static RelationalOperator.Instruction register(Type to, Type from, Type ... destination) {
    return register(ADD, to, from, destination);
  }

  /**
   * This field must be initialized before the static block runs; static initializers execute in
   * text order, so moving the block above this field would hand register a null table.
   */
  protected static RelationalOperator.Instruction[][] ADD = copy(ARITHMETIC);
  static {
    register(INTEGER, DATE, DATE);
    register(INTEGER, DATE_WITH_TZ, DATE);
    register(INTEGER, TIMESTAMP, TIMESTAMP);
    register(INTEGER, TIMESTAMP_WITH_TZ, TIMESTAMP);
    register(INTEGER, TIME, TIME);
    register(DOUBLE, DATE, DATE);
    register(DOUBLE, DATE_WITH_TZ, DATE);
    register(DOUBLE, TIMESTAMP, TIMESTAMP);
    register(DOUBLE, TIMESTAMP_WITH_TZ, TIMESTAMP);
    register(DOUBLE, TIME, TIME);
    register(STRING, DATE, DATE);
    register(STRING, DATE_WITH_TZ, DATE);
    register(STRING, TIMESTAMP, TIMESTAMP);
    register(STRING, TIMESTAMP_WITH_TZ, TIMESTAMP);
    register(STRING, TIME, TIME);
    register(CHARSTRING, DATE, DATE);
    register(CHARSTRING, DATE_WITH_TZ, DATE);
    register(CHARSTRING, TIMESTAMP, TIMESTAMP);
    register(CHARSTRING, TIMESTAMP_WITH_TZ, TIMESTAMP);
    register(CHARSTRING, TIME, TIME);
    register(DATE, INTEGER, DATE);
    register(DATE, DOUBLE, DATE);
    register(DATE, INTERVAL_Y_M, DATE);
    // From this rule on, some entries list two destination types, here DOUBLE then TIMESTAMP,
    // instead of one.
    register(DATE, TIME, DOUBLE, TIMESTAMP);
    register(DATE, INTERVAL_D_S, DOUBLE, TIMESTAMP);
    register(DATE_WITH_TZ, INTEGER, DATE);
    register(DATE_WITH_TZ, DOUBLE, DATE);
    register(DATE_WITH_TZ, STRING, DATE);
    register(DATE_WITH_TZ, CHARSTRING, DATE);
    register(DATE_WITH_TZ, INTERVAL_Y_M, DATE);
    register(DATE_WITH_TZ, TIME, DOUBLE, TIMESTAMP);
    register(DATE_WITH_TZ, INTERVAL_D_S, DOUBLE, TIMESTAMP);
    register(TIMESTAMP, INTEGER, TIMESTAMP);
    register(TIMESTAMP, DOUBLE, TIMESTAMP);
    register(TIMESTAMP, STRING, TIMESTAMP);
    register(TIMESTAMP, CHARSTRING, TIMESTAMP);
    register(TIMESTAMP, TIME, DOUBLE, TIMESTAMP);
    register(TIMESTAMP, INTERVAL_D_S, DOUBLE, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ, INTEGER, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ, DOUBLE, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ, STRING, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ, CHARSTRING, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ, TIME, DOUBLE, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ, INTERVAL_D_S, DOUBLE, TIMESTAMP);
    register(TIME, INTEGER, TIME);
    register(TIME, DOUBLE, TIME);
    register(TIME, STRING, TIME);
    register(TIME, CHARSTRING, TIME);
    register(TIME, INTERVAL_D_S, TIME);
    register(TIME, DATE, DOUBLE, TIMESTAMP);
    register(TIME, DATE_WITH_TZ, DOUBLE, TIMESTAMP);
    register(TIME, TIMESTAMP, DOUBLE, TIMESTAMP);
    register(TIME, TIMESTAMP_WITH_TZ, DOUBLE, TIMESTAMP);
    // TIME with TIME is the only rule here whose first destination type is INTEGER.
    register(TIME, TIME, INTEGER, TIME);
    register(INTERVAL_Y_M, INTERVAL_Y_M, INTERVAL_Y_M);
    register(INTERVAL_Y_M, DATE, DATE);
    register(INTERVAL_Y_M, DATE_WITH_TZ, DATE);
    register(INTERVAL_Y_M, TIMESTAMP, TIMESTAMP);
    register(INTERVAL_Y_M, TIMESTAMP_WITH_TZ, TIMESTAMP);
    register(INTERVAL_D_S, INTERVAL_D_S, INTERVAL_D_S);
    register(INTERVAL_D_S, DATE, DATE);
    register(INTERVAL_D_S, DATE_WITH_TZ, DATE);
    register(INTERVAL_D_S, TIMESTAMP, TIMESTAMP);
    register(INTERVAL_D_S, TIMESTAMP_WITH_TZ, TIMESTAMP);
    register(INTERVAL_D_S, INTERVAL_D_S, INTERVAL_D_S);
    register(INTERVAL_D_S, TIME, INTERVAL_D_S);
  }

}
