/*
 * Casts a single color name to its table hex value via the shared lookup, passing valid hex codes
 * and ACCENT through unchanged.
 */
package com.torneno.core.type.chart_color;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastString extends CastToChartColor {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (null == value) {
      // Null input yields an empty string, whereas an empty string input yields null below;
      // unknown non-empty names throw.
      return (T)"";
    }

    String colorName = (String)value;
    String colorValue = getHexForColorNamed(colorName);

    if (null == colorValue) {
      if (colorName.length() == 0) {
        return null;
      } else {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_CHART_COLOR,
            new Object[]{colorName, getCommaSeparatedColorList()});
      }
    }

    return (T) colorValue;
  }
}
