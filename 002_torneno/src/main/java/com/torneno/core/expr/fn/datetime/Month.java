/*
 * Extracts the month number from a date as 1 to 12, adding one because Date.getMonth counts from
 * zero; a null date yields null.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractDate;
import com.torneno.core.expr.portable.Type;

import java.util.Date;

/**
 * Return month of the year (values 1 through 12)
 */
public class Month extends ExtractDate implements Constants {
    public Month() {
        super(Type.INTERVAL_Y_M.valueOf(Integer.valueOf(1)));
    }

    @Override
    public Integer op(Date date) {
        return (date == null) ? null : date.getMonth() + 1;
    }
}
