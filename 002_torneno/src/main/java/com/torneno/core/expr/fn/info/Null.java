/*
 * Produces a typed null value from a type id, or a list of null variants from a list of type ids.
 * With no argument it returns the plain null value.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Null extends Function implements Constants {
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Accepts zero or one argument.
        nullCheck(value, 0, 1);

        if (value.length == 0) {
            return Type.NULL.valueOf(null);
        }

        Value parameter = value[0];
        Type parameterType = parameter.getType();

        // A list argument is cast to a list of integer ids, and each id gives one entry. For
        // example, two ids give a two-element list of variants, each holding that type's null
        // value.
        if (parameterType.isListType()) {
            Value typeValueList = Type.LIST_OF_INTEGER.cast(parameter, context.getSession());
            Type[] typeArray = Type.getType((Integer[]) typeValueList.getValue());
            Variant[] nullValues = new Variant[typeArray.length];

            for (int i = 0; i < typeArray.length; i++) {
                Type type = typeArray[i];

                // Cloned so each variant gets its own copy of the type's null value.
                nullValues[i] = new Variant(type.nullValue().clone());
            }

            return Type.LIST_OF_VARIANT.valueOf(nullValues);
        }
        else {
            // A scalar argument is cast to an integer id, and the result is a value of that type
            // holding the type's null.
            Value typeValue = Type.INTEGER.cast(parameter, context.getSession());

            Type type = Type.getType((Integer) typeValue.getValue());

            return type.valueOf(type.nullOf());
        }
    }
}
