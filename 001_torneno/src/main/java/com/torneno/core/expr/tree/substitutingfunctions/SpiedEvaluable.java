package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.LambdaId;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 *  Some values cannot be serialized directly. Because of this, we need to determine what representation
 *  the data has that is easily deserialized when we return output from {@code #evalWithSpies} and {@code spy} **/

public interface SpiedEvaluable
{
    /** Records the parameter names and the evaluated parameter data in the parent
     * {@link com.torneno.core.expr.bind.AppianBindings}
     * @param context the context used to determine the location to insert the parameter data
     * @param paramNames the parameter names to record
     * @param paramValues the values of the parameters, which must be parallel to {@code paramNames}
     */
    void recordEvalDataInContext(AppianScriptContext context, String[] paramNames, Value[] paramValues);

    /**
     * Returns a representation of the value which is easily deserialized.
     * Lambdas are serialized to id references, parse trees are returned as they are, other non-serializable values
     * are serialized to strings and everything else is returned as the dereferenced Value
     * @param value the value to serialize
     * @param context the context used to render non-serializable values as strings
     * @return a representation of the value in a portable value
     */
    default Value getSerializableValue(Value value, AppianScriptContext context)
    {
        // Dereference first so that a reference is judged by the value it points to, not by the
        // reference itself.
        Value storedValue = value.dereference();

        //convert a non-serializable stored value to a string, unless it is a lambda, then convert it to an idReference,
        // or a parse tree, which is returned as it is
        if (storedValue != null && !storedValue.allowsSerialization()) {
            if (Type.LAMBDA.equals(storedValue.getType())) {
                // A lambda is returned as an id reference that wraps a LambdaId, not as the lambda
                // value.
                return Type.ID_REFERENCE.valueOf(new LambdaId((LambdaEvaluable) storedValue.getValue()));
            } else if (Type.PARSE_TREE.equals(storedValue.getType())) {
                return storedValue;
            }
            // Any other value that cannot be serialized falls back to its string form, as rendered
            // with the given context.
            return Type.STRING.valueOf(storedValue.toString(context));
        }
        // A null stored value becomes the typed null of the original value's type, so callers
        // never get a Java null here.
        return storedValue == null ? value.getType().nullValue() : storedValue;
    }
}
