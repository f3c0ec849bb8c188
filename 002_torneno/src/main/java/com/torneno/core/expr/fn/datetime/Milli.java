/*
 * Extracts the millisecond-of-second part, 0 to 999, from an integer time in milliseconds; a null
 * or Integer.MIN_VALUE input throws.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

/**
 * Return millisecond value for a date
 */
public class Milli extends ExtractTime implements Constants {

    public Milli() {
        super(Type.INTERVAL_D_S.valueOf(Double.valueOf(1.1574074074074074e-08)));
    }

    @Override
    public Integer op(Integer time) {
        if (time == null || time.intValue() == Integer.MIN_VALUE) {
            throw new NullPointerException("A null parameter has been passed.");
        }
        // Java's remainder keeps the sign, so -1 gives -1, and adding 1000 maps it to 999.
        return time.intValue() % 1000 < 0 ? time.intValue() % 1000 + 1000 : time.intValue() % 1000;
    }
}
