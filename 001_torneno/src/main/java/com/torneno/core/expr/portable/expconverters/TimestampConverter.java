/*
 * Writes a Double timestamp by converting it to Java milliseconds, building a calendar, and
 * passing both the calendar and the original double to timestampToExpression. Null is always
 * wrapped in a timestamp cast.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Map;

/**
 * Write out Timestamps 
 */
public class TimestampConverter extends ExpressionWriter
{
    /**
     * Write out Timestamps.
     */
    @Override
    public String convert(Type type, Object value, Value expressionValue, int contextSimplifyMask, Map<Type, String> wrapperRules, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType)
    {
        
        if ((value == null) || (type.isNull(value)))
        {
            // Unlike the time and task converters, there is no shortcut when forcedCastType
            // already matches; displayCastExpression receives forcedCastType and handles it.
            return displayCastExpression(Type.TIMESTAMP, "null", contextSimplifyMask, forcedCastType);
        }
        
        // The value must be a Double. The raw double is kept and passed on with the calendar built
        // from the converted milliseconds.
        double val = (Double)value;
        long millis = Cast.toJavaTimestamp(val);
        Calendar date = getGmtCalendarFromMillis(millis);
        return timestampToExpression(date, val);
     }

    
}
