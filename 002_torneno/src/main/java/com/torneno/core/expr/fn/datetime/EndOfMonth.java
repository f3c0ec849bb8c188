/*
 * Shifts an integer date by a number of months and returns the last day of the resulting month. op
 * turns a null date or a null month count into a null date, and eomonth converts through a Java
 * calendar and back.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;

/**
 * Return last date of month offset by months
 */
public class EndOfMonth extends Signature {
    public EndOfMonth() {
        super(Type.DATE, new Type[] { Type.DATE, Type.INTEGER });
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer idate = (Integer) params[0].getValue();
        Integer months = (Integer) params[1].getValue();
        if (idate != null && months != null) {
            return Type.DATE.valueOf(eomonth(idate, months.intValue()));
        } else {
            return Type.DATE.valueOf(null);
        }
    }

    public static Integer eomonth(Integer idate, int months) {
        Date date = Cast.toJavaDateNullOverflow(idate);
        if (date == null) {
            return null;
        }

        Calendar cal = newGregorianCalendar();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        // After add, the day is forced to that month's real maximum, so any day-of-month in the
        // input ends at 28, 29, 30 or 31.
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        final Integer result = Cast.toKDate(cal.getTimeInMillis());
        // overflowing dates yield null
        if(result.intValue() == Integer.MAX_VALUE || result.intValue() == -2147483647) {
            return null;
        }
        return result;
    }
}
