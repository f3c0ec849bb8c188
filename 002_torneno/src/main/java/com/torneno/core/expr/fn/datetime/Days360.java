/*
 * Counts the days between two integer dates as if every month had 30 days and every year 360. It
 * converts both dates to calendars, adjusts any day 31 according to the chosen method, and
 * subtracts the two day360 values. A null or Integer.MIN_VALUE date gives a null result, and a
 * null method falls back to NASD.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;

/**
 * Uses the 360-day method .
 * 1. month length is 30 days, 
 * 2. year is 360 days
 * Date1 (start), date2 (end), method
 */
public class Days360 extends Signature {
    
    public static final int NASD = 0;
    public static final int EUROPEAN = 1;
    public static final int DEFAULT = NASD;

    public Days360() {
        super(Type.INTEGER, new Type[] { Type.DATE, Type.DATE, Type.INTEGER });
        setDefaultParameters(null, null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT)));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer start = ((Integer) params[0].getValue());
        Integer end = (Integer) params[1].getValue();
        Integer method = (Integer) params[2].getValue();

        if (start == null || end == null ) {
            return Type.INTEGER.valueOf(null);
        }
        // Integer.MIN_VALUE is treated like a missing date and gives a null result.
        if( start == Integer.MIN_VALUE || end == Integer.MIN_VALUE ) {
            return Type.INTEGER.valueOf(null);
        }

        if (method == null) {
            method = DEFAULT;
        }

        return Type.INTEGER.valueOf(days360(start, end, method));
    }

    public static Integer days360(int start, int end, int method) {

        Date startDate = Cast.toJavaDate(start);
        Date endDate = Cast.toJavaDate(end);
		return days360(startDate, endDate, method);
    }

	public static Integer days360(Date startDate, Date endDate, int method) {
		Calendar startCal = newGregorianCalendar();
        startCal.setTime(startDate);

        Calendar endCal = newGregorianCalendar();
        endCal.setTime(endDate);

        // Any start day of 31 becomes 30. A method other than NASD or EUROPEAN gets only this
        // start adjustment.
        if(   startCal.get(Calendar.DAY_OF_MONTH) == 31 ) {
            startCal.set(Calendar.DAY_OF_MONTH, 30);
        }
        if(   method == EUROPEAN && endCal.get(Calendar.DAY_OF_MONTH) == 31 ) {
            endCal.set(Calendar.DAY_OF_MONTH, 30);
        }
        // Under NASD an end day of 31 moves forward a day when the start day is below 30, and back
        // a day otherwise. From January 15 to March 31 the end becomes April 1, so the result is
        // 91-15=76. From January 30 to March 31 the end becomes March 30, so the result is
        // 90-30=60.
        if(   method == NASD && endCal.get(Calendar.DAY_OF_MONTH) == 31 ) {
            if( startCal.get(Calendar.DAY_OF_MONTH) < 30 ) {
                endCal.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                endCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }

        return day360(endCal) - day360(startCal);
	}

    /**
     * MONTH is 0-based, so January 15 of year y maps to y*360+15 and March 30 maps to y*360+90.
     */
    public static int day360(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return year * 360 + month * 30 + day;
    }
}
