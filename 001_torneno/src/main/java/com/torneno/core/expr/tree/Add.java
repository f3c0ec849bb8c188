/*
 * Implements the addition operator. Primitive and numeric-object pairs go through the op
 * overloads, while other type pairs are resolved through the ADD instruction table that combine is
 * given. The table starts from the shared arithmetic instructions, and the static block adds the
 * date, time and interval rules. defer0, withChildren and withCastType each build a new node from
 * this one's source and operands.
 */
package com.torneno.core.expr.tree;

import static com.torneno.core.expr.portable.Type.CHARSTRING;
import static com.torneno.core.expr.portable.Type.DATE;
import static com.torneno.core.expr.portable.Type.DATE_WITH_TZ;
import static com.torneno.core.expr.portable.Type.DOUBLE;
import static com.torneno.core.expr.portable.Type.INTEGER;
import static com.torneno.core.expr.portable.Type.INTERVAL_D_S;
import static com.torneno.core.expr.portable.Type.INTERVAL_Y_M;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.core.expr.portable.Type.TIME;
import static com.torneno.core.expr.portable.Type.TIMESTAMP;
import static com.torneno.core.expr.portable.Type.TIMESTAMP_WITH_TZ;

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

public class Add extends Arithmetic {
  @SuppressWarnings("unused")
  public Add(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Add(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source,x, y);
  }

  public Add(TokenText source) {
    super(source);
  }

  protected Add(Add add, Type castType) {
    super(add, castType);
  }

  private Add(Add add, Tree[] body) {
    super(add, body);
  }

  @Override
  public Add withChildren(Tree[] body) {
    return new Add(this, body);
  }

  @Override
  public Add withCastType(Type castType) {
    // Returns this node itself when the cast type is unchanged, so no copy is made.
    if(sameCastType(castType)){
      return this;
    }
    return new Add(this, castType);
  }

  @Override
  protected Add defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Reads the first two children as the left and right operands.
    Tree[] body = getBody();
    return new Add(lexicalEvalPath, lexicalContext, source,body[0], body[1]);
  }

  @Override
  protected OperatorResult combine(Value x, Value y, Session session) throws ScriptException {
    // Passes the ADD table and the name add to the inherited combine overload.
    return combine(ADD, "add",x, y, session);
  }

  /**
   * Integer.MIN_VALUE in either operand gives null instead of a sum. Other sums use Java int
   * arithmetic, so 2147483647 + 1 wraps to -2147483648.
   */
  @Override protected Object op(int x, int y) {
    return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE ? (Object)(x+y) : null;
  }

  /**
   * NaN in either operand gives null, but infinities pass through, so infinity plus 1.0 stays
   * infinity.
   */
  @Override protected Object op(double x, double y) {
    return !Double.isNaN(x) && !Double.isNaN(y) ? (Object) (x+y) : null;
  }

  /**
   * BigNumber, Complex and Fraction delegate to their own add methods, which may throw
   * ScriptException.
   */
  @Override protected Object op(BigNumber x, BigNumber y) throws ScriptException {
    return x.add(y);
  }

  @Override protected Object op(Complex x, Complex y) throws ScriptException {
    return x.add(y);
  }

  @Override protected Object op(Fraction x, Fraction y) throws ScriptException {
    return x.add(y);
  }

  @Override
  protected RelationalOperator.Instruction[][] getInstructions() {
    return ADD;
  }

  /**
   * Shortcut that registers a rule into the ADD table, passing its arguments through unchanged.
   */
  protected static RelationalOperator.Instruction register(Type to, Type from, Type ... destination) {
    return register(ADD, to, from, destination);
  }

  /**
   * Declared before the static block, so the table already exists when the block's register calls
   * run; swapping their order would hand register a null table.
   */
  private static final RelationalOperator.Instruction[][] ADD = getArithmeticInstructions();
  static {
    // from INTEGER, DOUBLE, STRING or CHARSTRING
    register(INTEGER, DATE,           DATE);
    // Time-zone variants map to the same result types as their plain forms: DATE_WITH_TZ gives
    // DATE and TIMESTAMP_WITH_TZ gives TIMESTAMP.
    register(INTEGER, DATE_WITH_TZ,   DATE);
    register(INTEGER, TIMESTAMP,      TIMESTAMP);
    register(INTEGER, TIMESTAMP_WITH_TZ,  TIMESTAMP);
    register(INTEGER, TIME,           TIME);

    register(DOUBLE,  DATE,           DATE);
    register(DOUBLE,  DATE_WITH_TZ,   DATE);
    register(DOUBLE,  TIMESTAMP,      TIMESTAMP);
    register(DOUBLE,  TIMESTAMP_WITH_TZ,  TIMESTAMP);
    register(DOUBLE,  TIME,           TIME);

    // String and character-string operands also combine with date and time types, giving the same
    // result types as the numeric rows above.
    register(STRING, DATE,           DATE);
    register(STRING, DATE_WITH_TZ,   DATE);
    register(STRING, TIMESTAMP,      TIMESTAMP);
    register(STRING, TIMESTAMP_WITH_TZ,  TIMESTAMP);
    register(STRING, TIME,           TIME);

    register(CHARSTRING, DATE,           DATE);
    register(CHARSTRING, DATE_WITH_TZ,   DATE);
    register(CHARSTRING, TIMESTAMP,      TIMESTAMP);
    register(CHARSTRING, TIMESTAMP_WITH_TZ,  TIMESTAMP);
    register(CHARSTRING, TIME,           TIME);

    // from Date
    register(DATE,  INTEGER,          DATE);
    register(DATE,  DOUBLE,           DATE);
    register(DATE,  INTERVAL_Y_M,     DATE);
    // Rows with two trailing types, such as DATE with TIME, pass both DOUBLE and TIMESTAMP as
    // destination arguments.
    register(DATE,  TIME,             DOUBLE, TIMESTAMP);
    register(DATE,  INTERVAL_D_S,     DOUBLE, TIMESTAMP);

    // from DateWithTz
    register(DATE_WITH_TZ,  INTEGER,          DATE);
    register(DATE_WITH_TZ,  DOUBLE,           DATE);
    // DATE_WITH_TZ accepts string operands in this position, while the plain DATE block adds no
    // string rows.
    register(DATE_WITH_TZ,  STRING,           DATE);
    register(DATE_WITH_TZ,  CHARSTRING,       DATE);
    register(DATE_WITH_TZ,  INTERVAL_Y_M,     DATE);
    register(DATE_WITH_TZ,  TIME,             DOUBLE, TIMESTAMP);
    register(DATE_WITH_TZ,  INTERVAL_D_S,     DOUBLE, TIMESTAMP);

    // from Timestamp
    register(TIMESTAMP,  INTEGER,          TIMESTAMP);
    register(TIMESTAMP,  DOUBLE,           TIMESTAMP);
    register(TIMESTAMP,  STRING,           TIMESTAMP);
    register(TIMESTAMP,  CHARSTRING,       TIMESTAMP);
    register(TIMESTAMP,  TIME,             DOUBLE, TIMESTAMP);
    register(TIMESTAMP,  INTERVAL_D_S,     DOUBLE, TIMESTAMP);

    // from TimestampWithTz
    register(TIMESTAMP_WITH_TZ,  INTEGER,          TIMESTAMP);
    register(TIMESTAMP_WITH_TZ,  DOUBLE,           TIMESTAMP);
    register(TIMESTAMP_WITH_TZ,  STRING,           TIMESTAMP);
    register(TIMESTAMP_WITH_TZ,  CHARSTRING,       TIMESTAMP);
    register(TIMESTAMP_WITH_TZ,  TIME,             DOUBLE, TIMESTAMP);
    register(TIMESTAMP_WITH_TZ,  INTERVAL_D_S,     DOUBLE, TIMESTAMP);

    // from Time
    register(TIME,           INTEGER,          TIME);
    register(TIME,           DOUBLE,           TIME);
    register(TIME,           STRING,           TIME);
    register(TIME,           CHARSTRING,       TIME);
    // TIME with INTERVAL_D_S gives TIME, but the reverse row INTERVAL_D_S with TIME gives
    // INTERVAL_D_S, so operand order decides the result type.
    register(TIME,           INTERVAL_D_S,       TIME);
    register(TIME,           DATE,             DOUBLE, TIMESTAMP);
    register(TIME,           DATE_WITH_TZ,     DOUBLE, TIMESTAMP);
    register(TIME,           TIMESTAMP,        DOUBLE, TIMESTAMP);
    register(TIME,           TIMESTAMP_WITH_TZ, DOUBLE, TIMESTAMP);
    // TIME with TIME lists INTEGER and then TIME as its destinations.
    register(TIME,           TIME,             INTEGER, TIME);

    // from IntervalYM
    register(INTERVAL_Y_M,       INTERVAL_Y_M,      INTERVAL_Y_M);
    // This block pairs year-month intervals only with themselves, dates and timestamps, and adds
    // no rows with TIME or day-second intervals.
    register(INTERVAL_Y_M,       DATE,              DATE);
    register(INTERVAL_Y_M,       DATE_WITH_TZ,      DATE);
    register(INTERVAL_Y_M,       TIMESTAMP,         TIMESTAMP);
    register(INTERVAL_Y_M,       TIMESTAMP_WITH_TZ,         TIMESTAMP);

    // from IntervalDS
    register(INTERVAL_D_S,       INTERVAL_D_S,      INTERVAL_D_S);
    // INTERVAL_D_S with DATE gives DATE, whereas DATE with INTERVAL_D_S above lists DOUBLE and
    // TIMESTAMP, another case where operand order changes the result.
    register(INTERVAL_D_S,       DATE,              DATE);
    register(INTERVAL_D_S,       DATE_WITH_TZ,      DATE);
    register(INTERVAL_D_S,       TIMESTAMP,         TIMESTAMP);
    register(INTERVAL_D_S,       TIMESTAMP_WITH_TZ,         TIMESTAMP);
    register(INTERVAL_D_S,       INTERVAL_D_S,      INTERVAL_D_S);
    register(INTERVAL_D_S,       TIME,      INTERVAL_D_S);
  }
}
