package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 *
 *
 * ??? Default t :: Integer -> Any
 *
 * Returns the default value for the type id given. An unknown type id is an
 * error.
 */

public class Default extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        // The argument is cast to an integer type id. An unknown id surfaces as a
        // FunctionException, not an InvalidTypeException.
        Value type = Type.INTEGER.cast(value[0], context.getSession());
        Integer typeId = (Integer) type.getValue();
        try {
            return Type.getType(typeId).getDefault();
        }
        catch (InvalidTypeException e) {
            // We haven't drawn correct types and can't proceed
            throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }

    }
}
