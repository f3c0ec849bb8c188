/*
 * Extracts the day of the month from a date through ExtractDate, passing that base class a one-day
 * interval value in the constructor.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractDate;
import com.torneno.core.expr.portable.Type;

import java.util.Date;

public class Day extends ExtractDate implements Constants {

    public Day() {
        super(Type.INTERVAL_D_S.valueOf(Double.valueOf(1.0)));
    }

    @Override
    public Integer op(Date date) {
        return date.getDate();
    }
}
