/*
 * Repeats an argument a given number of times into a list. A scalar is copied into every slot,
 * while a list is cycled element by element until count slots are filled.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Function to duplicate argument count times.
 *
 * duplicate(5,1) --> {1,1,1,1,1}
 * duplicate(5,{1,0}) --> {1,0,1,0,1}
 */
public class Duplicate extends PublicFunction {
    public static final String FN_NAME = "duplicate";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2, 2);
        int count = value[0].intValue();
        // Count must lie in 0..1,000,000; zero is allowed and gives an empty list, even for an
        // empty list source.
        if (count > 1000000) {
            throw new FunctionException("Count " + count + " exceeds maximum count (1000000)");
        }
        if (count < 0) {
            throw new FunctionException("Invalid count (" + count + ")");
        }
        Value source  = value[1];
        Object sourceValue = source.getValue();
        Type type = source.getType();
        try {
            if (type.isListType()) {
                int sourceLength = source.getLength();
                if (sourceLength == 0 && count > 0) {
                    throw new FunctionException("Cannot duplicate an empty list (" + count + " times)");
                }
                // The result array is built from the list's element type, so the output keeps the
                // source list type.
                Object[] result = type.typeOf().newArray(count);
                for (int i = 0; i < count; i++) {
                    // An empty list source with a positive count is rejected above, so
                    // sourceLength is non-zero here.
                    int sourceIndex = i % sourceLength;
                    // Cycling example: duplicate(5,{1,0}) has sourceLength 2, so the indexes run
                    // 0,1,0,1,0 and give {1,0,1,0,1}.
                    result[i] = source.getElementAt(sourceIndex);
                }
                return type.valueOf(result);
            } else {
                // A scalar source stores its raw value in each slot, and the array is then wrapped
                // in the list form of its type.
                Object[] result = type.newArray(count);
                for (int i = 0; i < count; i++) {
                    result[i] = sourceValue;
                }
                return type.listOf().valueOf(result);
            }
        }
        catch (InvalidTypeException e) {
            // Type errors from array creation or wrapping are rethrown as a function error that
            // keeps the cause.
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }
    }
}
