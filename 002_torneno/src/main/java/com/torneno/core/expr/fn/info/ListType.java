/*
 * Expression function that maps an integer type id to the type id of the list of that type.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class ListType extends Signature implements Constants {
    public ListType() {
        super(Type.INTEGER, new Type[]{Type.INTEGER});
    }

    @Override
    public Value op(boolean[] scalar, Value[] value) {
        // The single integer argument declared in the constructor's signature.
        Integer typeId = (Integer) value[0].getValue();

        try {
            // Looks up the type, takes its list type, and returns that list type's id as an
            // integer.
            return Type.INTEGER.valueOf(Integer.valueOf(Type.getType(typeId).listOf().getTypeId().intValue()));
        }
        catch (InvalidTypeException e) {
            // An id with no list form is reported as a function error that includes the id and the
            // reason.
            throw new FunctionException("Could not obtain ListType of type " + typeId + ": " + e.getMessage(), e);
        }
    }
}
