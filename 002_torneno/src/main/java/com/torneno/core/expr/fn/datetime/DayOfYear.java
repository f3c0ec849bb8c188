/*
 * Extracts the day of the year from a date by loading it into a calendar from newGregorianCalendar
 * and reading DAY_OF_YEAR; February 1, for example, gives 32.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractDate;
import com.torneno.core.expr.portable.Type;

import java.util.Calendar;
import java.util.Date;

public class DayOfYear extends ExtractDate implements Constants {

    public DayOfYear() {
        super(Type.INTERVAL_D_S.valueOf(Double.valueOf(1.0)));
    }

    @Override
    public Integer op(Date date) {
        Calendar cal = newGregorianCalendar();
        cal.setTime(date);

        return cal.get(Calendar.DAY_OF_YEAR);
    }
}
