/*
 * Casts an array of chart color names element by element through the shared lookup in
 * CastToChartColor, producing a same-length array of table hex values or passed-through hex codes
 * and ACCENT. Null or empty names become null entries. Any other unknown name throws an
 * invalid-chart-color error that lists the accepted names.
 */
package com.torneno.core.type.chart_color;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListOfString extends CastToChartColor {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (null == value) {
      return null;
    }

    String[] colorNames = (String[]) value;
    String[] colorHexValues = new String[colorNames.length];
    for (int i = 0; i != colorNames.length; ++i) {
      String colorName = colorNames[i];
      String colorValue = getHexForColorNamed(colorName);

      // Scalar strings treat empty strings as null, so treat them the same way
      if (null == colorValue) {
        if (colorName == null || colorName.length() == 0) {
          colorHexValues[i] = null;
        } else {
          throw new ExpressionRuntimeException(ErrorCode.INVALID_CHART_COLOR,
              new Object[]{colorNames[i], getCommaSeparatedColorList()});
        }
      }

      // Also runs for null or empty names, storing the lookup's null over the null already written
      // above.
      colorHexValues[i] = colorValue;
    }
    return (T) colorHexValues;
  }
}
