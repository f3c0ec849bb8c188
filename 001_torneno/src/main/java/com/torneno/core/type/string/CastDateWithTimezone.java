/*
 * Formats a date that carries a timezone as text. It uses the same reserved-value checks and mask
 * fallback as the plain date cast, but formats the whole DateWithTimezone through the DATE_WITH_TZ
 * type.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDateWithTimezone extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        if (value == null) return (T) "";

        DateWithTimezone v = (DateWithTimezone) value;
        // Only the date part is compared with the reserved values, and the timezone plays no part
        // in picking the empty or infinity results.
        int ivalue = v.getDate();

        if (ivalue == Integer.MIN_VALUE) return (T) "";
        if (ivalue == Integer.MAX_VALUE) return (T) "\u221e";
        if (ivalue == -2147483647) return (T) "-\u221e";
        String mask = null;
        try { mask = to.getDatatype().getMask();} catch (InvalidTypeException ignored) {}
        return (T) format(v, session, mask);
    }

    /**
     * An empty mask is replaced by the session locale's date pattern, and without a session the
     * mask goes to Text.format as given.
     */
    private static String format(DateWithTimezone ddate, Session session, String mask) {
        Localization localization = EvaluationEnvironment.getLocalization();
        if (null == mask || 0 == mask.length()) {
            if (null != session) mask = localization.getDate(session.getLocale());
        }
        return Text.format(Type.DATE_WITH_TZ.valueOf(ddate),
                mask, session, localization, EvaluationEnvironment.getPortableDateTimeFormatter());
    }

}
