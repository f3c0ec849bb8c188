/*
 * Builds an empty list value: with no argument, a list of the null type; otherwise, an empty list
 * for the type id given, which is first cast to an integer.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 *
 * ??? Empty :: [Integer] -> [Any]
 *
 * Returns a empty list of the given type.
 */

public class Empty extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 1);

        if (value.length == 0) {
            return Type.LIST_OF_NULL.valueOf(Type.NULL.emptyOf());
        }

        Value desiredType = Type.INTEGER.cast(value[0], context.getSession());
        Integer typeId = (Integer) desiredType.getValue();
        Type listType = Type.getType(typeId);
        Type typeOf = listType.typeOf();
        // A scalar type id is switched to its list type, so the returned value always has a list
        // type.
        if (!listType.isListType()) {
            listType = listType.listOf();
        }

        return listType.valueOf(typeOf.emptyOf());
    }

}
