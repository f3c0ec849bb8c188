/*
 * Moves a date forward or back by a whole number of months, for example -1 for one month earlier.
 * A null date or month count gives a null date.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;

public class EDate extends Signature {

    public EDate() {
        super(Type.DATE, new Type[] { Type.DATE, Type.INTEGER });
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer idate = (Integer) params[0].getValue();
        Integer months = (Integer) params[1].getValue();

        if (idate == null || months == null) {
            return Type.DATE.valueOf(null);
        }

        return Type.DATE.valueOf(edate(idate, months));
    }

    public static Integer edate(Integer idate, int months) {
        // A date that cannot be converted makes toJavaDateNullOverflow return null, and that null
        // is passed straight through.
        Date date = Cast.toJavaDateNullOverflow(idate);
        if (date == null) {
            return null;
        }
        Calendar cal = newGregorianCalendar();
        cal.setTime(date);
        // Calendar.add on MONTH keeps the day when it can and otherwise clamps it to the last day
        // of the target month, so January 31 plus one month becomes the end of February.
        cal.add(Calendar.MONTH, months);
        Integer result = Cast.toKDate(cal.getTimeInMillis());

        /**
         * If the end date overflows, return null.
         */
        if (result == Integer.MAX_VALUE || result == (Integer.MIN_VALUE+1)) {
            // A converted value of Integer.MAX_VALUE or Integer.MIN_VALUE+1 counts as overflow and
            // gives null.
            return null;
        }

        return result;
    }
    
}
