/*
 * Sums the squares of numbers, computing in the call's return type through the inherited base0,
 * pow and addition helpers.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

public class SumSquares extends UniformDoubleOrBigRationalCondense {
    @Override
    public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
        Number v = (Number) value.getValue();
        // A single value is squared directly, and a null or a value rejected by use gives 0 rather
        // than null.
        if (v == null || !use(v)) return args.getReturnType().valueOf(0d);
        return args.getReturnType().valueOf(pow(v, 2));
    }

    @Override
    public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
        return args.getReturnType().valueOf(sumSquare((Number[]) value.getValue(), args));
    }

    public static Number sumSquare(Number[] array, UniformFunctionParameters args) {
        Number result = UniformDoubleOrBigRationalCondense.base0(args.getReturnType());

        for (Number item: array) {
            // Null and rejected items are skipped, so [1, 2, null] gives 1 + 4 = 5, and an empty
            // array gives the base0 starting value.
            if (item != null && use(item))  result = addition(result, pow(item, 2));
        }
        return result;
    }
}
