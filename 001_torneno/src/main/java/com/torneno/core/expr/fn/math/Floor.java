package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Function to round down to the nearest multiple of significance.
 *
 * floor(2.5,1) --> 2
 * floor(-3.041,5) --> -5
 * etc
 */
public class Floor extends PublicSignature {
    public static final String FN_NAME ="floor";

    public Floor() {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.DOUBLE});
        // Significance defaults to 1.0, so floor(x) rounds down to an integer.
        setDefaultParameters(null, Type.DOUBLE.valueOf(1.0));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        // If either argument is null, the result is a null double.
        if (!params[0].isNull() && !params[1].isNull()) {
            double number = (Double) params[0].getValue();
            double sig = (Double) params[1].getValue();
            return Type.DOUBLE.valueOf(floor(number, sig));
        }
        return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());
    }

    /**
     * @param v number
     * @param sig double significance value
     * @return round down to nearest multiple of decimal
     * Note one ulp is added to the quotient before flooring to absorb floating point error
     */
    public static double floor(double v, double sig) {
        double p = v / sig;
        // For example, 0.3/0.1 is 2.9999999999999996, and adding one ulp makes it 3.0 before
        // flooring. Infinity is skipped because its ulp is also infinite.
        if (!Double.isInfinite(p)) p +=Math.ulp(p);
        return sig * Math.floor(p);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
