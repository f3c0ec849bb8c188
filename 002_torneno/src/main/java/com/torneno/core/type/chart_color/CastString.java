/*
 * Converts one chart color name, matched case-insensitively, to its hex code, and throws for
 * unknown names.
 */
package com.torneno.core.type.chart_color;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastString extends CastToChartColor {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session services) throws InvalidTypeException {
        if(value == null) {
            // A null value gives an empty string, while an empty string passes validation and gets
            // null back from the hex lookup.
            return (T) "";
        }

        String colorName = (String) value;
        if(!isValidColor(colorName)) {
           throw new ExpressionRuntimeException(
                   ErrorCode.INVALID_CHART_COLOR,
                   colorName, getCommaSeparatedColorList());
        }

        return (T) getHexForColorNamed(colorName);
    }
}
