/*
 * Turns an Integer millisecond time-of-day into an fn!time call with hour, minute, second and
 * millisecond arguments, read from the calendar returned by getGmtCalendarFromMillis. Null values
 * become plain null under a forced time cast, otherwise fn!totime(null).
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Calendar;
import java.util.Map;

/**
 * Write out times 
 */
public class TimeConverter extends ExpressionWriter
{
    @Override
    public String convert(Type type, Object value, Value expressionValue, int contextSimplifyMask, Map<Type, String> wrapperRules, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType)
    {
        if ((value == null) || (type.isNull(value)))
        {
            // Null is typed with fn!totime unless the caller already forces a time cast.
            return Type.TIME.equals(forcedCastType) ? "null" : "fn!totime(null)";
        }
        
        // The value must be an Integer, or the cast throws.
        long millis = ((Integer)value).longValue();
        // Only time-of-day fields are read afterwards, so any whole days in the value are dropped.
        // If the calendar is in GMT, 3723004 ms yields fn!time(1, 2, 3, 4).
        Calendar cal = getGmtCalendarFromMillis(millis);
        
        StringBuilder timeFunction = new StringBuilder();
        timeFunction.append("fn!time(");
        timeFunction.append(cal.get(Calendar.HOUR_OF_DAY));
        timeFunction.append(", ");
        timeFunction.append(cal.get(Calendar.MINUTE));
        timeFunction.append(", ");
        timeFunction.append(cal.get(Calendar.SECOND));
        timeFunction.append(", ");
        timeFunction.append(cal.get(Calendar.MILLISECOND));
        timeFunction.append(")");
        
        return timeFunction.toString();
    }

}
