/*
 * Returns the square root of a Double through Math.sqrt, so negative input gives NaN.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformDouble;

public class Sqrt extends UniformDouble {
    @Override
    public Double op(Double item) {
        return Math.sqrt(item);
    }
}
