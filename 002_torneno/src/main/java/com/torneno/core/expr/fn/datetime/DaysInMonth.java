/*
 * Returns DaysInDate.daysInMonth for a month and a year, in that argument order. Either argument
 * being null gives a null integer, and a month outside 1 to 12 gives null through the helper.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class DaysInMonth extends Signature {
    public DaysInMonth() {   
        super(Type.INTEGER, true, new Type[] {Type.INTEGER, Type.INTEGER});
    }   
    
    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer month = (Integer) params[0].getValue();
        Integer year = (Integer) params[1].getValue();

        if(  month == null || year == null ) {
            return Type.INTEGER.valueOf(null);
        }

        return Type.INTEGER.valueOf(DaysInDate.daysInMonth(month, year));
    }
    
}
