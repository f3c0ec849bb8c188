/*
 * Returns the square root of the input multiplied by pi; for 4 that is sqrt(4π), about 3.545, and
 * negative input gives NaN.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformDouble;

public class SqrtPi extends UniformDouble {
    @Override
    public Double op(Double item) {
        return sqrtpi(item);
    }

    public static final double sqrtpi(double item) {
        return Math.sqrt(item * Math.PI);
    }
}
