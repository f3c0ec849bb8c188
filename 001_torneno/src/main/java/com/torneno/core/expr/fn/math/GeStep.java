package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * If {arg1 >= arg2, 1, 0}
 */
public class GeStep extends PublicSignature {
    public static final String FN_NAME = "gestep";

    /**
     * Returns 1 when number >= step, otherwise 0. The step defaults to 0, so gestep(x) tests
     * whether x >= 0.
     */
    public GeStep() {
        super(Type.INTEGER, new Type[] {Type.DOUBLE, Type.DOUBLE});
        setDefaultParameters(null, Type.DOUBLE.valueOf(Double.valueOf(0.0)));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Double number = (Double) params[0].getValue();
        Double step = (Double) params[1].getValue();
        // A null item of a list argument gives a null integer rather than an error.
        if (number == null || step == null) {
            return Type.INTEGER.valueOf(null);
        }
        return number >= step ? Type.INTEGER.valueOf(Integer.valueOf(1)) : Type.INTEGER.valueOf(Integer.valueOf(0));
    }
}
