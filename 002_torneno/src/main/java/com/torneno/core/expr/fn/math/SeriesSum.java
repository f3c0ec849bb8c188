/*
 * Evaluates a power series: each coefficient in a is weighted by a power of x, starting at
 * exponent n and rising by m per term, and the total is returned as a double.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class SeriesSum extends Signature {
    public SeriesSum () {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.DOUBLE, Type.DOUBLE, Type.LIST_OF_DOUBLE}, new boolean[] {false, false, false, true});
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        double x = (Double) params[0].getValue();
        double n = (Double) params[1].getValue();
        double m = (Double) params[2].getValue();
        Double[] a = (Double[]) params[3].getValue();
        return Type.DOUBLE.valueOf(seriesSum(x, n, m, a));
    }

    /**
     * Term i is a[i]·x^(n+m·i); for x=2, n=1, m=1 and a=[3, 1] that is 3·2 + 1·4 = 10, and an
     * empty a gives 0.
     */
    public static double seriesSum(double x, double n, double m, Double[] a) {
        double sum = 0;
        int length = a.length;
        for (int i = 0; i < length; i++) sum += a[i] * Math.pow(x, n + (m * i));
        return sum;
    }
}
