/*
 * Takes the base-10 logarithm of each double through Math.log10.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.UniformDouble;

public class Log10 extends UniformDouble {
    public static final String FN_NAME = "log10";

	@Override
    public Double op(Double item) {
        return Math.log10(item);
    }
}
