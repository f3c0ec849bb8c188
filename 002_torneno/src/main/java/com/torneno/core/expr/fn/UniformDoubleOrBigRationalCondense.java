/*
 * Condenses double or big rational arguments into a single value, choosing big rational parameters
 * when the condensed argument type is big rational and double parameters otherwise. evalScalar
 * filters one value: null, NaN or an infinite Double becomes zero of the matching type, and any
 * other value is returned unchanged. The static helpers do arithmetic on either representation,
 * branching on whether the first operand is a BigRational.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Base class for functions that condense double or big rational values into a single value.
 * Propagates the type of the underlying value(s).
 */

public abstract class UniformDoubleOrBigRationalCondense extends DynamicUniformFunction implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        Type returnType = Type.condenseType(getTypeArray(value));
        UniformFunctionParameters args;
        if (Type.BIG_RATIONAL.equals(returnType) || Type.LIST_OF_BIG_RATIONAL.equals(returnType)) {
            // Return and return-list types are both the scalar type, so the result stays a scalar
            // even for list input.
            args = new UniformFunctionParameters(true, Type.BIG_RATIONAL, Type.LIST_OF_BIG_RATIONAL,
                    Type.BIG_RATIONAL, Type.BIG_RATIONAL, null);
        } else {
            args = new UniformFunctionParameters(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE,
                    Type.DOUBLE, null);
        }
        return eval1(evalPath, value, context, args);
    }

    @Override
    public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args)
            throws ScriptException {
        // The instanceof test on the raw stored value picks the representation, castStorage reads
        // it in that type, and a null cast result yields zero rather than null.
        if (value.getValue() instanceof BigRational) {
            BigRational v = Type.BIG_RATIONAL.castStorage(value, context.getSession());
            if (v == null) {
                return Type.BIG_RATIONAL.valueOf(BigRational.valueOf(0));
            } else if (use(v)) {
                // The input Value is returned as is, keeping its own type.
                return value;
            } else {
                return Type.BIG_RATIONAL.valueOf(BigRational.valueOf(0));
            }
        } else {
            Double v = Type.DOUBLE.castStorage(value, context.getSession());
            if (v == null) {
                return Type.DOUBLE.valueOf(Double.valueOf(0));
            } else if (use(v)) {
                return value;
            } else {
                return Type.DOUBLE.valueOf(Double.valueOf(0));
            }
        }
    }

    @Override
    protected boolean supportsVariants() {
        return false;
    }

    /**
     * The infinity test applies only to Double inputs, so a BigRational is rejected only when its
     * doubleValue is NaN.
     */
    protected static boolean use(Number v) {
        Double d = Double.valueOf(v.doubleValue());
        // NaN values, and infinite doubles, are not used.
        if (Double.isNaN(d)) {
            return false;
        } else if (v instanceof Double && Double.isInfinite(d)) {
            return false;
        } else {
            return true;
        }
    }

    protected static Number addition(Number a, Number b) {
        // Each helper branches on the first operand alone: a BigRational forces a cast of the
        // second to BigRational, so both operands must share one representation, and otherwise
        // both are widened to double.
        if (a instanceof BigRational) {
            return ((BigRational) a).add((BigRational)b);
        }
        return a.doubleValue() + b.doubleValue();
    }

    protected static Number subtraction(Number a, Number b) {
        if (a instanceof BigRational) {
            return ((BigRational) a).subtract((BigRational)b);
        }
        return a.doubleValue() - b.doubleValue();
    }

    /**
     * The int divisor is turned into a BigRational first; on the double path a zero divisor gives
     * infinity or NaN instead of throwing.
     */
    protected static Number division(Number a, int b) {
        if (a instanceof BigRational) {
            return ((BigRational) a).divide(BigRational.valueOf(b));
        }
        return a.doubleValue() / (b);
    }

    protected static Number multiply(Number a, Number b) {
        if (a instanceof BigRational) {
            return ((BigRational) a).multiply((BigRational)b);
        }
        return a.doubleValue() * (b.doubleValue());
    }

    protected static Number pow(Number a, int b) {
        if (a instanceof BigRational) {
            return ((BigRational) a).pow(b);
        }
        return Math.pow(a.doubleValue(), b);
    }

    /**
     * Returns negative, zero or positive as a is below, equal to or above b; Double.compareTo
     * orders NaN above every value, so compare(NaN, 0) is positive.
     */
    protected static int compare(Number a, int b) {
        if (a instanceof BigRational) {
            return ((BigRational) a).compareTo(BigRational.valueOf(b));
        }
        Double da = Double.valueOf(a.doubleValue());
        return da.compareTo(new Double(b));
    }
}
