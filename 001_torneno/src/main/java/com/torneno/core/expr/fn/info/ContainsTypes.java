package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Collection;

/**
 * This function is used to check to see whether an array of data contains given types.
 */
public class ContainsTypes extends PublicFunction {

    public static final String FN_NAME = "containstypes_appian_internal";

    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    private static final long serialVersionUID = 1L;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2);
        return Type.BOOLEAN.valueOf(evalInner(value, context) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    }

    private boolean evalInner(Value[] value, AppianScriptContext context) {
        Value arrayOfData = value[0];
        Value arrayOfTypes = value[1];

        return containsTypes(arrayOfData, arrayOfTypes, context);
    }

    /**
     * A null type list matches nothing and returns false before the cast. Otherwise the type list
     * is cast and checked against the data.
     */
    public static boolean containsTypes(Value arrayOfData, Value arrayOfTypes, AppianScriptContext context) {
        if (arrayOfTypes.isNull()) {
            // A null list of types matches nothing
            return false;
        }
        Type<?>[] types = Type.LIST_OF_TYPE.castStorage(arrayOfTypes, context);
        return containsTypes(arrayOfData, Arrays.asList(types));
    }

    /**
     * Scalars pass only when their type is listed. Typed lists pass when the element type is
     * listed, or when the list is non-null and empty. Lists of variants check each element by its
     * own type.
     */
    public static boolean containsTypes(Value arrayOfData, Collection<Type<?>> types) {
        // Unwrap any variants
        while (arrayOfData.getType().isVariant()) {
            // Variants may nest, so unwrap until a non-variant value is reached.
            arrayOfData = (Value) arrayOfData.getValue();
        }

        // It's a list! Check all types of the list, unless they're variant, in which case check the individual values
        if (arrayOfData.getType().isListType()) {
            Type typeOf = arrayOfData.getType().typeOf();
            if (typeOf.isVariant()) {
                Variant[] variants = (Variant[]) arrayOfData.getValue();
                // A null variant array has no elements to reject, so it falls through to true.
                if (variants != null) {
                    for (Variant variant : variants) {
                        Value compare = variant;
                        // Unwrap nested values to get at the actual type
                        while (compare.getValue() instanceof Value) {
                            compare = (Value) compare.getValue();
                        }

                        Type<?> checkType = compare.getType();

                        // An element whose type is not listed still passes if it is a non-null
                        // empty list.
                        if (!types.contains(checkType) && !compareValue(compare)) {
                            return false;
                        }
                    }
                }
            } else if (!types.contains(typeOf)) {
                // An empty list of an unlisted type matches any type list. A non-empty one fails.
                return compareValue(arrayOfData);
            }
        } else {
            // Single data coming in
            Type<?> checkType = arrayOfData.getType();

            if (!types.contains(checkType)) {
                return compareValue(arrayOfData);
            }
        }

        return true;
    }

    /**
     * True only for a non-null list of length 0. Scalars and null never match here.
     */
    private static boolean compareValue(Value checkValue) {
        // A non-null empty list matches any type
        if (!checkValue.isNull() && checkValue.getType().isListType()) {
            return checkValue.getLength() == 0;
        }

        return false;
    }
}
