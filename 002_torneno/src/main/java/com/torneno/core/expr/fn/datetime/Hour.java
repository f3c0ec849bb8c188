package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

/**
 * Return hour of day
 */
public class Hour extends ExtractTime implements Constants {

    public Hour() {
        super(Type.INTERVAL_D_S.valueOf(Double.valueOf(UNIT_HOUR)));
    }

    @Override
    public Integer op(Integer time) {
        if (time == null || time.intValue() == Integer.MIN_VALUE) {
            throw new NullPointerException("A null parameter has been passed.");
        }
        // Adding 500 ms rounds to the nearest second before flooring, so 3599500 ms counts as
        // hour 1.
        double hours = (time.intValue() + 500) / 3600000.0;
        int hour = ((int) Math.floor(hours)) % 24;
        // Java % keeps the sign of a negative time, so wrap it, e.g. -1 becomes 23.
        if (hour < 0) {
            hour += 24;
        }
        return hour;
    }
}
