/*
 * Computes the harmonic mean as a double: the reciprocals of the accepted non-null items are
 * summed, and the result is the count divided by that sum.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class HarmonicMean extends UniformDoubleCondense {

    @Override
    public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
        return Type.DOUBLE.valueOf(harmonicMean(left.<Number[]> getValue()));
    }

    public static Double harmonicMean(Number[] array) {
        if (array == null) {
            return null;
        }

        double result = 0;
        int len = array.length;
        int i;
        int count = 0;

        for (i = 0; i < len; i++) {
            Number item = array[i];
            // Null values are never included, and values rejected by use() are skipped
            if (item != null) {
                double v = item.doubleValue();
                if (use(v)) {
                    result += 1.0 / v;
                    count++;
                }
            }
        }

        // For items 1 and 4, the sum is 1.25 and the count is 2, so 1 / (0.5 × 1.25) = 1.6. With
        // count 0, 1.0 / 0 is Infinity, its product with 0 is NaN, and NaN is returned.
        result = 1.0 / ((1.0 / count) * result);

        return result;
    }
}
