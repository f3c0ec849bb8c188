/*
 * Evaluates to true when every value of the second argument occurs among the values of the first,
 * where each argument is a single value or a list. The first argument is loaded into a hash set
 * and its element type becomes the base type. validate then checks the second argument's type
 * against that base type before any lookup, and the first missing value returns false at once.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

public class Contains extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2, 2);

        // Holds the known values.
        Set<Value> set = new HashSet<Value>();
        Type baseType = null;

        Session session = context.getSession();

        // Load the data.
        Value temp = value[0].external(session);
        Type tempType = temp.getType();
        // A list is unpacked so membership is tested per element; duplicate elements collapse in
        // the set.
        if (tempType.isListType()) {
            baseType = tempType.typeOf();
            Object array = temp.getValue();
            int length = Array.getLength(array);
            for (int j = 0; j < length; j++) {
                Object item = Array.get(array, j);
                Value v = baseType.valueOf(item);
                set.add(v);
            }
        } else {
            baseType = tempType;
            set.add(temp);
        }

        try {
            // Look for the given values.
            temp = value[1].external(session);
            // Single value: a first argument of [1,2] and a second argument of 3 gives false,
            // while 2 gives true.
            if (!temp.getType().isListType()) {
                validate(baseType, temp.getType());
                if (!set.contains(temp)) {
                    return Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
                }
            } else {
                Object array = temp.getValue();
                int length = Array.getLength(array);
    
                Type searchType = temp.getType().typeOf();
                validate(baseType, searchType);
                // Every element must be found, so an empty second list yields true.
                for (int j = 0; j < length; j++) {
                    Object item = Array.get(array, j);
                    Value v = searchType.valueOf(item);
                    if (!set.contains(v)) {
                        return Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
                    }
                }
            }
        } catch (InvalidTypeException e) {
            throw new FunctionException(e.getMessage(), e);
        }
        return Type.BOOLEAN.valueOf(BOOLEAN_TRUE);
    }

    private static IllegalArgumentException argumentException(Type type1, Type type2) {
        return new IllegalArgumentException("Invalid types, can only act on data of the same type (" + type1 + ", " + type2 + ")");
    }

    /**
     * Throws IllegalArgumentException unless type1 and type2 are equal or their element types from
     * typeOf are equal, and a null type1 accepts anything. If typeOf throws InvalidTypeException,
     * the mismatch is reported the same way.
     */
    public static void validate(Type type1, Type type2) {
        if (type1 != null && !type1.equals(type2)) {
            try {
                type1 = type1.typeOf();
                type2 = type2.typeOf();
                if (type1 != null && !type1.equals(type2)) {
                    throw argumentException(type1, type2);
                }
            } catch (InvalidTypeException e) {
                throw argumentException(type1, type2);
            }
        }
    }
}
