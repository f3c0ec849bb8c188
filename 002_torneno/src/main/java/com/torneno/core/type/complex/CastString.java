/*
 * Parses text such as "3", "2.5j" or "3-4i" into a Complex, passing each numeric part to the
 * string-to-double cast so that its parsing rules and errors apply. Blank text gives null.
 */
package com.torneno.core.type.complex;

import com.torneno.core.Data;
import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastString extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    String string = String.valueOf(value).trim();

    if (string.length() == 0) {
      return null;
    }

    int plus = string.indexOf('+');
    // The search starts at index 1 so that a leading sign on the real part is not taken as a
    // separator.
    int minus = string.indexOf('-', 1);

    // Check for separator and split
    if (plus >= 0 || minus >= 0) {
      // A plus wins over a minus. With a minus, the sign stays in the imaginary part: "3-4i" gives
      // real "3" and imaginary "-4i", then Complex(3, -4).
      int index = plus >= 0 ? plus : minus;
      String realPart = string.substring(0, index);
      String imaginaryPart = string.substring(plus >= 0 ? index + 1 : index);

      // Strip trailing lowercase "i", "j" or uppercase "I", "J"
      char last = imaginaryPart.charAt(imaginaryPart.length() - 1);
      switch (last) {
        case 'i':
        case 'j':
        case 'I':
        case 'J':
          imaginaryPart = imaginaryPart.substring(0, imaginaryPart.length() - 1);
          break;
        default:
          break;
      }
      return (T) new Complex(Data.cast(Type.DOUBLE, Type.STRING, realPart, session).doubleValue(), Data.cast(Type.DOUBLE, Type.STRING, imaginaryPart, session).doubleValue());
    }

    // Check last character for lowercase "i", "j" or uppercase "I", "J"
    char last = string.charAt(string.length() - 1);
    switch (last) {
      case 'i':
      case 'j':
      case 'I':
      case 'J':
        return (T) new Complex(0, Data.cast(Type.DOUBLE, Type.STRING, string.substring(0, string.length() - 1), session).doubleValue());
    }

    return (T) new Complex(Data.cast(Type.DOUBLE, Type.STRING, string, session).doubleValue());
  }
}
