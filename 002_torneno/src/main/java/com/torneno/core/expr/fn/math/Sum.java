/*
 * Adds numbers into a result of the call's return type, starting from the zero that base0 gives
 * for that type and folding each item in with addition.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

/**
 * SUM( 1, 2, 3 ) | 6
 * SUM( [1.1, 2, 3] ) | 6.1
 */
public class Sum extends UniformDoubleOrBigRationalCondense {
    @Override
    public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
        return args.getReturnType().valueOf(sum((Number []) value.getValue(), args));
    }

    public static Number sum(Number[] array, UniformFunctionParameters args) {
        Number result = UniformDoubleOrBigRationalCondense.base0(args.getReturnType());

        for (Number item: array) {
            // Null items and items rejected by use are skipped, so an empty or all-null array
            // returns the base0 starting value unchanged.
            if (item != null && use(item)) result = addition(result, item);
        }
        return result;
    }
}
