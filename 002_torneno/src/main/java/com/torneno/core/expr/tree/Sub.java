/*
 * Implements the subtraction operator node of the expression tree. It supplies per-type
 * subtraction for int, double, BigRational, Complex and Fraction operands. It also builds a type
 * table, SUB, which the inherited Arithmetic logic reads through combine and getInstructions. The
 * static block runs once at class initialization: it starts SUB from copy(ARITHMETIC) and
 * registers date, time, timestamp and interval pairings in addition to the shared arithmetic ones.
 * defer0 rebuilds the node with a lexical evaluation path and context, keeping the same source and
 * the same two operands.
 */
package com.torneno.core.expr.tree;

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

public final class Sub extends Arithmetic {

    /**
     * Public constructors leave the lexical path and context null; defer0 is the route that
     * supplies them.
     */
    public Sub(final TokenText source, final Tree x, final Tree y) {
        this(null, null, source, x, y);
    }

    private Sub(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Tree x,
            final Tree y) {
        super(lexicalEvalPath, lexicalContext, source, x, y);
    }

    public Sub(final TokenText source) {
        super(source);
    }

    @Override
    protected Sub defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
        // Operand order is kept as body[0] then body[1]; swapping them would flip the sign of
        // every numeric result.
        final Tree[] body = getBody();
        return new Sub(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
    }

    @Override
    protected OperatorResult combine(final Value x, final Value y, final Session session) throws ScriptException {
        // Passes this class's own table and the name "sub" to the shared combine, so type
        // resolution sees the temporal and interval entries registered below and not only the
        // plain arithmetic ones.
        return combine(Sub.SUB, "sub", x, y, session);
    }

    @Override
    protected Object op(final int x, final int y) {
        // An operand equal to Integer.MIN_VALUE yields null instead of a difference. Otherwise
        // this is plain int subtraction: op(7, 3) returns 4, and a result beyond the int range
        // wraps as Java int arithmetic does.
        if ((x == Integer.MIN_VALUE) || (y == Integer.MIN_VALUE)) {
            return null;
        } else {
            return x - y;
        }
    }

    @Override
    protected Object op(final double x, final double y) {
        // A NaN operand yields null rather than NaN. Infinities pass through unchanged, so
        // Infinity minus Infinity returns NaN as a value, not null.
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return null;
        } else {
            return x - y;
        }
    }

    @Override
    protected Object op(final BigRational x, final BigRational y) {
        // This overload and the Complex and Fraction ones add no special-value handling and return
        // whatever the operand type's own subtraction returns; the Fraction one may propagate a
        // ScriptException.
        return x.subtract(y);
    }

    @Override
    protected Object op(final Complex x, final Complex y) {
        return x.sub(y);
    }

    @Override
    protected Object op(final Fraction x, final Fraction y) throws ScriptException {
        return x.sub(y);
    }

    @Override
    protected RelationalOperator.Instruction[][] getInstructions() {
        // Returns the same table that combine passes, so both paths see the subtraction-specific
        // entries.
        return Sub.SUB;
    }

    /**
     * Binds every registration to SUB. Because destination is varargs, some entries list two
     * result types.
     */
    protected static RelationalOperator.Instruction register(final Type to, final Type from, final Type... destination) {
        return register(Sub.SUB, to, from, destination);
    }

    /**
     * Static initializers run in textual order, so this field is set before the static block
     * below. Moving the block above this line would register into a null table.
     */
    protected static RelationalOperator.Instruction[][] SUB = copy(ARITHMETIC);

    static {
        // Here the first type is numeric or string-like and the second is temporal. The
        // destination follows the temporal type, with zone-carrying variants mapped to their
        // zone-less type; for example DATE_WITH_TZ gives DATE.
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

        // Here the first type is temporal. Numeric, string-like and interval second types keep a
        // temporal destination. A date or timestamp type paired with TIME or INTERVAL_D_S lists
        // DOUBLE and then TIMESTAMP as destinations.
        register(Type.DATE, Type.INTEGER, Type.DATE);
        register(Type.DATE, Type.DOUBLE, Type.DATE);
        register(Type.DATE, Type.INTERVAL_Y_M, Type.DATE);
        register(Type.DATE, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.DATE, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.DATE_WITH_TZ, Type.INTEGER, Type.DATE);
        register(Type.DATE_WITH_TZ, Type.DOUBLE, Type.DATE);
        register(Type.DATE_WITH_TZ, Type.STRING, Type.DATE);
        register(Type.DATE_WITH_TZ, Type.CHARSTRING, Type.DATE);
        register(Type.DATE_WITH_TZ, Type.INTERVAL_Y_M, Type.DATE);
        register(Type.DATE_WITH_TZ, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.DATE_WITH_TZ, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);

        register(Type.TIMESTAMP, Type.INTEGER, Type.TIMESTAMP);
        register(Type.TIMESTAMP, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIMESTAMP, Type.STRING, Type.TIMESTAMP);
        register(Type.TIMESTAMP, Type.CHARSTRING, Type.TIMESTAMP);
        register(Type.TIMESTAMP, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIMESTAMP, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIMESTAMP_WITH_TZ, Type.INTEGER, Type.TIMESTAMP);
        register(Type.TIMESTAMP_WITH_TZ, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIMESTAMP_WITH_TZ, Type.STRING, Type.TIMESTAMP);
        register(Type.TIMESTAMP_WITH_TZ, Type.CHARSTRING, Type.TIMESTAMP);
        register(Type.TIMESTAMP_WITH_TZ, Type.TIME, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S, Type.DOUBLE, Type.TIMESTAMP);

        register(Type.TIME, Type.INTEGER, Type.TIME);
        register(Type.TIME, Type.DOUBLE, Type.TIME);
        register(Type.TIME, Type.STRING, Type.TIME);
        register(Type.TIME, Type.CHARSTRING, Type.TIME);
        register(Type.TIME, Type.INTERVAL_D_S, Type.TIME);
        register(Type.TIME, Type.DATE, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIME, Type.DATE_WITH_TZ, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIME, Type.TIMESTAMP, Type.DOUBLE, Type.TIMESTAMP);
        register(Type.TIME, Type.TIMESTAMP_WITH_TZ, Type.DOUBLE, Type.TIMESTAMP);
        // TIME with TIME lists INTEGER before TIME, unlike the DOUBLE-first entries above it.
        register(Type.TIME, Type.TIME, Type.INTEGER, Type.TIME);

        // For interval first types, a like interval keeps its type. A date or timestamp second
        // type gives the zone-less date or timestamp type, and INTERVAL_D_S with TIME gives
        // INTERVAL_D_S.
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

        // Every pair drawn from DATE, DATE_WITH_TZ, TIMESTAMP and TIMESTAMP_WITH_TZ, all sixteen,
        // gives INTERVAL_D_S.
        register(Type.TIMESTAMP, Type.TIMESTAMP, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP, Type.DATE, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP_WITH_TZ, Type.DATE, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.TIMESTAMP_WITH_TZ, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.DATE, Type.DATE, Type.INTERVAL_D_S);
        register(Type.DATE, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.DATE, Type.TIMESTAMP, Type.INTERVAL_D_S);
        register(Type.DATE, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.DATE_WITH_TZ, Type.DATE, Type.INTERVAL_D_S);
        register(Type.DATE_WITH_TZ, Type.DATE_WITH_TZ, Type.INTERVAL_D_S);
        register(Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.INTERVAL_D_S);
        register(Type.DATE_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S);

        // These pass the same arguments as the matching DOUBLE and TIMESTAMP entries in the
        // temporal group above.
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
