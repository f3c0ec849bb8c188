/*
 * Implements updatearray, a stricter form of update. It takes exactly three arguments and checks
 * that the data is a list and the indices are integers. It then hands off to Update.eval, which
 * treats value[1] as the single index argument and value[2] as the new value.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class UpdateArray extends Update {
    public static final String FN_NAME = "updatearray";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 3, 3);

        Value input = value[0];
        // If the type cannot be resolved, the check fails instead of propagating
        // InvalidTypeException.
        if (!isListOrNullType(input)) {
            throw new ExpressionRuntimeException(String.format("An array is expected as the first parameter. Received %s", input.getType()));
        }

        Value indices = value[1];
        if (!isValidIndices(indices)) {
            throw new ExpressionRuntimeException(String.format("The indices are not of the expected type. Type of indices: %s. Type expected: %s", indices.getType(), Type.LIST_OF_INTEGER));
        }

        // Update splits the arguments into data, indices and new value.
        return super.eval(evalPath, value, context);
    }

    private static boolean isListOrNullType(Value input) {
        try {
            return input.getType().isListType();
        } catch (InvalidTypeException iex) {
            return false;
        }
    }

    private static boolean isValidIndices(Value indices) {
        try {
            Type indicesType = indices.getType().typeOf().getFoundation();
            Object value = indices.getValue();
            // A null index value passes, and so does a list whose foundation element type is
            // integer. An empty array of any type also passes, so an untyped empty list is
            // accepted.
            return indices.isNull() || Type.INTEGER.equals(indicesType) || (value.getClass().isArray() && indices.getLength() == 0);
        } catch (InvalidTypeException iex) {
            return false;
        }
    }
}
