/*
 * Tests whether an integer day number falls within the given count of days before the evaluation
 * context's current date; a null date or count gives a null boolean.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Check if date is within last N days
 */
public class LastNDays extends Signature {
    public LastNDays() {
        super(Type.BOOLEAN, new Type[] { Type.DATE, Type.INTEGER });
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
        Integer idate = (Integer) params[0].getValue();
        Integer days = (Integer) params[1].getValue();

        if (idate != null && days != null) {
            int sinceDate = context.getCurrentDate();
            return Type.BOOLEAN.valueOf(lastndays(idate.intValue(), days.intValue(), sinceDate) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
        } else {
            return Type.BOOLEAN.valueOf(null);
        }
    }

    public static boolean lastndays(int idate, int days, int sinceDate) {
        // The comparison is strict: with sinceDate 100 and days 7, idate 95 gives 5 and true,
        // while idate 93 gives 7 and false.
        return sinceDate - idate < days;
    }
}
