/*
 * Prints a numeric value as text by passing it through the base class's valueOf and using the
 * resulting BigNumber's toString.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastBigRational extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return (T) "";

        Number number = (Number) value;
        Number avalue = valueOf(number);
        // A null valueOf result gives an empty string, the same as a null input.
        if (avalue == null) return (T) "";
        BigNumber bvalue = (BigNumber) avalue;

        return (T) bvalue.toString();
    }
}
