/*
 * Converts an array of chart color names into a new array of their hex codes, position by
 * position, and fails on the first name that is not a known color.
 */
package com.torneno.core.type.chart_color;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListOfString extends CastToChartColor {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session services) throws InvalidTypeException {
        if(value == null) {
            return null;
        }

        String[] colorNames = (String[]) value;
        String[] colorHexValues = new String[colorNames.length];

        for(int i=0; i!=colorNames.length; ++i) {
            // Null or empty names pass isValidColor but have no hex code, so their slot becomes
            // null.
            if(!isValidColor(colorNames[i])) {
               // The error carries the bad name and the quoted list of allowed names.
               throw new ExpressionRuntimeException(
                       ErrorCode.INVALID_CHART_COLOR,
                       colorNames[i], getCommaSeparatedColorList());
            }

            colorHexValues[i] = getHexForColorNamed(colorNames[i]);
        }

        return (T) colorHexValues;
    }
}
