package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

/**
 *
 *
 * ??? ContainsTypes x, y :: [list of value] [list of Type] -> boolean
 *
 * x can be a primitive value or a list. Both x and y may be lists.
 */

public class ContainsTypes extends Function implements Constants {
    public static final String FN_NAME = "containstypes_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    private static final long serialVersionUID = 1L;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2);
        return (Type.BOOLEAN.valueOf(evalInner(value, context) ? BOOLEAN_TRUE : BOOLEAN_FALSE));
    }

    private boolean evalInner(Value[] value, AppianScriptContext context) {
        Value arrayOfData = value[0];
        Value arrayOfTypes = value[1];

        return (containsTypes(arrayOfData, arrayOfTypes, context));
    }

    /**
     * A null type list never matches, even when the data is an empty list.
     */
    public static boolean containsTypes(Value arrayOfData, Value arrayOfTypes, AppianScriptContext context) {
        if (arrayOfTypes.isNull()) {
            return false;
        }

        Type[] types = Type.LIST_OF_TYPE.castStorage(arrayOfTypes, context);
        return containsTypes(arrayOfData, types);
    }

    /**
     * Checks that the data (or every element of a variant list) is of one of
     * the given types, or is an empty list.
     */
    public static boolean containsTypes(Value arrayOfData, Type[] types) {
        // Unwrap any variants.
        while (arrayOfData.getType().isVariant()) {
            // Variants may nest, so unwrapping repeats until a non-variant value remains.
            arrayOfData = (Value) arrayOfData.getValue();
        }

        // If we have a list, check the base type of the list.
        if (arrayOfData.getType().isListType()) {
            // Does the list type match the a list of the types?
            Type typeOf = arrayOfData.getType().typeOf();
            // In a variant list each element is checked on its own. An element passes if its type
            // matches or it is an empty list, and a null array passes.
            if (typeOf.isVariant()) {
                Variant[] variants = (Variant[]) arrayOfData.getValue();
                if (variants != null) {
                    for (Variant variant : variants) {
                        Value compare = variant;
                        while (compare.getValue() instanceof Value) {
                            compare = (Value) compare.getValue();
                        }
                        // Test if we have a typematch OR a empty list match
                        if (!compare(compare.getType(), types) && !compareValue(compare)) {
                            return false;
                        }
                    }
                }
            } else {
                // Test if we have a typematch OR a empty list match
                if (!compare(typeOf, types)) {
                    // A typed list matches by its element type, so a list of integer passes
                    // against INTEGER. Otherwise it passes only if it is empty.
                    if (!compareValue(arrayOfData)) {
                        return false;
                    }
                }
            }
        } else {
            // Test if we have a typematch OR a empty list match
            if (!compare(arrayOfData.getType(), types)) {
                if (!compareValue(arrayOfData)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Used for comparing NOT the type but the value. This is a method used for
     * checking a empty list when no type match occurs.
     *
     * @param checkValue the value to check
     * @return true if the value is an empty list
     */
    private static boolean compareValue(Value checkValue) {
        // Null never counts as an empty list.
        if (checkValue.isNull()) {
            return false;
        }

        // Compare only empty lists.
        if (checkValue.getType().isListType()) {
            Object o = checkValue.getValue();
            // an object list is an object array
            if (o instanceof Object[]) {
                return (((Object[]) o).length == 0);
            }

            // see if its an array base type.
            return ((Array.getLength(o) == 0));
        }

        return false;

    }

    private static boolean compare(Type checkType, Type... againstTypes) {
        for (Type againstType : againstTypes) {
            // Exact type equality only. No widening or subtype match.
            if (checkType.equals(againstType)) {
                return true;
            }
        }

        return false;
    }

}
