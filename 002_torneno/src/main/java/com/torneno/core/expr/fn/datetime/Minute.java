/*
 * Extracts the minute of the hour from an integer time in milliseconds, rounding to the nearest
 * second first; a null or Integer.MIN_VALUE input throws.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

/**
 * Return minute of hour
 */
public class Minute extends ExtractTime implements Constants {

    public Minute() {
        super(Type.INTERVAL_D_S.valueOf(Double.valueOf(UNIT_MINUTE)));
    }

    @Override
    public Integer op(Integer time) {
        if (time == null || time.intValue() == Integer.MIN_VALUE) {
            throw new NullPointerException("A null parameter has been passed.");
        }
        // Example: 59500 ms plus 500 is 60000, giving 1.0 and minute 1.
        double minutes = (time.intValue() + 500) / 60000.0;
        int minute = ((int) minutes) % 60;
        if (minute < 0) minute += 60;
        return minute;
    }
}
