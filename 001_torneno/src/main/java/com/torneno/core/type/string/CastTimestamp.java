/*
 * Converts a numeric timestamp to display text. Null, unconvertible and NaN inputs give "", and
 * the two double infinities give "∞" and "-∞". Finite values go to Text.format with the target
 * datatype's mask, or with the session locale's timestamp pattern when that mask is null or empty.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTimestamp extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) {
            return (T) "";
        }
        Number number = valueOf((Number) value);
        if (number == null) {
            return (T) "";
        }
        // The value stays a double, unlike the time cast's int, so fractional values reach
        // Type.TIMESTAMP.valueOf intact.
        double dvalue = number.doubleValue();
        if (Double.isNaN(dvalue)) {
            return (T) "";
        }
        if (Double.POSITIVE_INFINITY == dvalue) {
            return (T) "∞";
        }
        if (Double.NEGATIVE_INFINITY == dvalue) {
            return (T) "-∞";
        }

        String mask = null;
        // A failed datatype lookup is ignored and leaves mask null; if there is also no session,
        // format hands that null mask to Text.format.
        try {
            mask = to.getDatatype().getMask();
        }
        catch (InvalidTypeException e) {
        }

        return (T) format(dvalue, session, mask);
    }

    private static String format(double ddate, Session session, String mask) {
        Localization localization = EvaluationEnvironment.getLocalization();
        if (null == mask || 0 == mask.length()) {
            if (null != session) {
                mask = localization.getTimestamp(session.getLocale());
            }
        }

        return Text.format(Type.TIMESTAMP.valueOf(ddate), mask, session, localization, EvaluationEnvironment.getPortableDateTimeFormatter());
    }

}
