/*
 * Applies a numeric operation element by element to scalar or list arguments, using big rational
 * storage when the condensed argument type is big rational and double storage otherwise. eval
 * builds the matching parameters and passes them to the inherited eval1. evalScalar and evalList
 * each run op over their values and wrap the results in the chosen return types.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

/**
 * Base class for functions applied element-wise to double or big rational values. Big rational
 * arguments give big rational results, all others give doubles.
 */

public abstract class UniformDoubleOrBigRational extends DynamicUniformFunction implements Constants {
    private static final long serialVersionUID = 1L;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
            throws ScriptException {

        // condenseType merges the argument types, and only a big rational scalar or list result
        // selects big rational parameters, so double or integer arguments take the double branch.
        Type returnType = Type.condenseType(getTypeArray(value));
        UniformFunctionParameters args;

        if (Type.BIG_RATIONAL.equals(returnType) || Type.LIST_OF_BIG_RATIONAL.equals(returnType)) {
            args = new UniformFunctionParameters(true, Type.BIG_RATIONAL,
                    Type.LIST_OF_BIG_RATIONAL, Type.BIG_RATIONAL, Type.LIST_OF_BIG_RATIONAL, null);
        } else {
            args = new UniformFunctionParameters(true, Type.DOUBLE, Type.LIST_OF_DOUBLE,
                    Type.DOUBLE, Type.LIST_OF_DOUBLE, null);
        }
        return eval1(evalPath, value, context, args);
    }

    @Override
    public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args)
            throws ScriptException {
        // The cast assumes the stored value is a Number; op's result is wrapped as the chosen
        // scalar return type.
        return args.getReturnType().valueOf(op((Number) value.getValue()));
    }

    @Override
    public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args)
            throws ScriptException {
        Number[] array = (Number[]) value.getValue();
        int len = Array.getLength(array);
        Number[] result = new Number[len];
        for (int i = 0; i < len; ++i) {
            Number x = (Number) Array.get(array, i);
            // A null element is replaced only when a null-argument value is set, otherwise its
            // slot keeps the array default of null, so {1, null} with the identity op gives {1,
            // null}.
            if (x != null) {
                Array.set(result, i, op(x));
            } else if (args.getReturnValueForNullArguments() != null) {
                Array.set(result, i, args.getReturnValueForNullArguments());
            }
        }
        return (args.getReturnListType()).valueOf(result);
    }

    @Override
    protected boolean supportsVariants() {
        return false;
    }

    /**
     * Identity by default, for subclasses to override; from evalList it only receives non-null
     * elements.
     */
    public Number op(Number x) {
        return x;
    }
}
