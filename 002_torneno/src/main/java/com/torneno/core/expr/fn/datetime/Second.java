/*
 * Extracts the second of the minute from an integer time in milliseconds, rounded to the nearest
 * second; a null time gives null, while Integer.MIN_VALUE throws.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractTime;
import com.torneno.core.expr.portable.Type;

/**
 * Return second of minute
 */
public class Second extends ExtractTime implements Constants {
    public Second() {
        super(Type.INTERVAL_D_S.valueOf(Double.valueOf(1.1574074074074073e-05)));
    }

    @Override
    public Integer op(Integer time) {
        if (time == null) {
            return null;
        }
        if (time.intValue() == Integer.MIN_VALUE) {
            throw new NullPointerException("A null parameter has been passed.");
        }

        double seconds = time.intValue() / 1000.0; // take into account milliseconds
        // Example: 59600 ms is 59.6 seconds, which rounds to 60, and the modulo turns it into 0.
        int second = (int) (Math.round((double) seconds)) % 60;
        if (second < 0) second += 60;
        return second;
    }
}
