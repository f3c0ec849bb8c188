/*
 * Division operator node on top of the shared Arithmetic machinery. A zero denominator is rejected
 * twice: at construction when the right operand is a literal, and at evaluation for any computed
 * value. Otherwise combine hands both values to the inherited combine with the DIV instruction
 * table, which dispatches to the typed op overloads. The static table is filled once at class
 * load, and every rule it registers produces DOUBLE, matching the int overload's double result.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigNumber;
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

    private Div(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) throws AppianScriptException {
        // The check runs after the super call and only sees literal operands; a denominator
        // produced by an expression passes here and is caught in combine instead.
        super(lexicalEvalPath, lexicalContext, source, x, y);

        // preemptively check for a zero denominator
        if (y instanceof IsLiteral) {
            Value denominator = ((IsLiteral) y).getValue();
            // Only the exact Integer 0 and Double 0.0 values are matched, e.g. a literal "0" on
            // the right makes the constructor throw before any evaluation.
            if (INTEGER_ZERO.equals(denominator) || DOUBLE_ZERO.equals(denominator))
                throw new AppianScriptException(DIVIDE_BY_ZERO_MESSAGE);
        }
    }

    public Div(TokenText source) {
        super(source);
    }

    protected Div(Div copy, Type castType) {
        super(copy, castType);
    }

    private Div(Div copy, Tree[] body) {
        super(copy, body);
    }

    @Override
    public Div withChildren(Tree[] body) {
        return new Div(this, body);
    }

    @Override
    public Div withCastType(Type castType) {
        if (sameCastType(castType)) {
            return this;
        }
        return new Div(this, castType);
    }

    @Override
    protected Div defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        Tree[] body = getBody();
        // Both original operand trees are reused; only the lexical path and context change.
        return new Div(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
    }

    /**
     * These two constants are shared by the constructor check and combine, so both agree on what
     * counts as zero.
     */
    private static final Value INTEGER_ZERO = Type.INTEGER.valueOf(Integer.valueOf(0));
    private static final Value DOUBLE_ZERO = Type.DOUBLE.valueOf(Double.valueOf(0.0d));

    @Override
    protected OperatorResult combine(Value x, Value y, Session session) throws ScriptException {
        // At evaluation time a zero is reported as ParseTreeException, unlike the
        // AppianScriptException thrown for a literal zero at construction.
        if (y.equals(INTEGER_ZERO) || y.equals(DOUBLE_ZERO)) {
            throw new ParseTreeException(DIVIDE_BY_ZERO_MESSAGE);
        }
        return combine(DIV, "div", x, y, session);
    }
    
    @Override
    protected Object op(int x, int y) {
        // Integer operands are divided as doubles, e.g. 7 and 2 give 3.5, not 3; if either operand
        // is Integer.MIN_VALUE the result is null instead of a quotient.
        return x != Integer.MIN_VALUE && y != Integer.MIN_VALUE ? (double) x / y : null;
    }
    
    @Override
    protected Object op(double x, double y) {
        // A NaN on either side gives null rather than a NaN quotient.
        return !Double.isNaN(x) && !Double.isNaN(y) ? x / y : null;
    }
    
    @Override
    protected Object op(BigNumber x, BigNumber y) {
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
    protected RelationalOperator.Instruction[][] getInstructions() {
        return DIV;
    }
    
    protected static RelationalOperator.Instruction register(Type to, Type from, Type... destination) {
        return register(DIV, to, from, destination);
    }
    
    /**
     * This field must stay above the static block: static initialisers run in text order, so the
     * register calls below would otherwise write into a table that is still null.
     */
    private static final RelationalOperator.Instruction[][] DIV = getArithmeticInstructions();
    
    static {
        // Boolean and integer operands in each position are registered with DOUBLE as the
        // destination type.
        register(Type.BOOLEAN, Type.BOOLEAN, Type.DOUBLE);
        register(Type.BOOLEAN, Type.INTEGER, Type.DOUBLE);
        register(Type.INTEGER, Type.BOOLEAN, Type.DOUBLE);
        register(Type.INTEGER, Type.INTEGER, Type.DOUBLE);
    }
}
