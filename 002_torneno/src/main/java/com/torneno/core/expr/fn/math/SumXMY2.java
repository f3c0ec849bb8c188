/*
 * Sums, over two equal-length double lists, the square of the difference between each x element
 * and the y element at the same index.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * SUMXMY2( [1,2], [3,4] ) | 8
 */
public class SumXMY2 extends PublicSignature {
    public SumXMY2 () {
        super(Type.DOUBLE, new Type[] {Type.LIST_OF_DOUBLE, Type.LIST_OF_DOUBLE}, new boolean[] {true, true});
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Double[] x = (Double[]) params[0].getValue();
        Double[] y = (Double[]) params[1].getValue();
        return Type.DOUBLE.valueOf(sumx2minusy2(x, y));
    }

    public static Double sumx2minusy2(Double[] x, Double[] y) {
        // Both lists null gives null; one null list, unequal lengths or a null element anywhere
        // throws a FunctionException before any sum is returned.
        if (x == null && y == null) return null;
        if (x == null || y == null) throw new FunctionException("sumxmy2 expects non-null values");
        if (x.length != y.length) throw new FunctionException("sumxmy2 expects equal lengths, but received lengths " + x.length + " and " + y.length);
        double sum  = 0;
        int length = x.length;
        for (int i = 0; i < length; i++) {
            Double xv = x[i];
            Double yv = y[i];
            if (xv == null || yv == null) throw new FunctionException("sumxmy2 expects non-null values");
            // The difference is taken before squaring, so x=[5] and y=[3] add (5 - 3)² = 4, and
            // two empty lists give 0.0.
            sum += Math.pow(xv - yv, 2);
        }
        return sum;
    }
}
