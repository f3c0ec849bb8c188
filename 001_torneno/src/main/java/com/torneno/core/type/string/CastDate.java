/*
 * Converts a date held as an int to text. Reserved int values map to special strings, and any
 * other date is formatted through Text.format with the target type's mask, or with the session
 * locale's date pattern when the mask is empty.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDate extends Cast {
    
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return (T) "";

        Number number = (Number) value;
        Number avalue = valueOf(number);
        if (avalue == null) return (T) "";
        int ivalue = avalue.intValue();

        // The reserved values are checked before formatting: Integer.MIN_VALUE gives an empty
        // string, Integer.MAX_VALUE the infinity sign, and MIN_VALUE + 1 (-2147483647) minus
        // infinity.
        if (ivalue == Integer.MIN_VALUE) return (T) "";
        if (ivalue == Integer.MAX_VALUE) return (T) "\u221e";
        if (ivalue == -2147483647) return (T) "-\u221e";

        String mask = null;
        // If the datatype lookup throws, the mask stays null, and format then falls back to the
        // locale pattern.
        try { mask = to.getDatatype().getMask();} catch (InvalidTypeException ignored) {}
        return (T) format(ivalue, session, mask);
    }
    
    /**
     * With no mask and no session, the null or empty mask is passed to Text.format unchanged.
     */
    public static String format(int ddate, Session session, String mask) {
        if (null == mask || 0 == mask.length()) {
            if (null != session) mask = EvaluationEnvironment.getLocalization().getDate(session.getLocale());
        }
        return Text.format(Type.DATE.valueOf(ddate), mask, session, EvaluationEnvironment.getLocalization(), EvaluationEnvironment.getPortableDateTimeFormatter());
    }

}
