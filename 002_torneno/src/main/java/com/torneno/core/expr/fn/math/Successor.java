/*
 * Returns the next value of one numeric argument: integers gain 1 and doubles gain 1.0, chosen by
 * the argument's foundation type rather than its own type. Any other foundation raises a
 * FunctionException, and an InvalidTypeException from the foundation lookup is wrapped in one that
 * keeps its message and cause.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Successor extends PublicFunction implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        nullCheck(value, 1, 1);

        final Type type = value[0].getType();
        try {
            final Type foundation = type.getFoundation();

            if (       foundation.equals(Type.INTEGER)) {
                // Integer addition wraps, so Integer.MAX_VALUE as input returns Integer.MIN_VALUE.
                return Type.INTEGER.valueOf(((Integer)value[0].getValue()) + (int) 1L);
            }

            if (foundation.equals(Type.DOUBLE)) {
                return Type.DOUBLE.valueOf(((Double) value[0].getValue()) + 1.0);
            }

            throw new FunctionException("Invalid type for successor (" + type + ")");
        } catch (InvalidTypeException e) {
            throw new FunctionException("Could not obtain foundation of type " + type + ": " + e.getMessage(), e);
        }
    }

}
