/*
 * Runs the same day-window test as the current-date variant, but takes the reference day from the
 * third argument instead of the context; a null in any of the three arguments gives a null
 * boolean.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Check if date is within last N days from another date
 */
public class LastNDaysSince extends Signature {
    public LastNDaysSince() {
        super(Type.BOOLEAN, new Type[] { Type.DATE, Type.INTEGER, Type.DATE });
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
        Integer idate = (Integer) params[0].getValue();
        Integer days = (Integer) params[1].getValue();
        Integer sinceDate = (Integer) params[2].getValue();

        if (idate != null && days != null && sinceDate != null) {
            return Type.BOOLEAN.valueOf(lastndays(idate.intValue(), days.intValue(), sinceDate.intValue()) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
        } else {
            return Type.BOOLEAN.valueOf(null);
        }
    }

    public static boolean lastndays(int idate, int days, int sinceDate) {
        // A date after sinceDate gives a negative difference, so it passes for any positive days;
        // e.g. idate 105, sinceDate 100, days 1 gives -5 < 1.
        return sinceDate - idate < days;
    }
}
