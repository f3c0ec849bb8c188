/*
 * Parses text into a Complex number, accepting forms such as "5", "2i" or "1.5-2e3j". After
 * trimming, it looks for a '+' or '-' after the first character that is not an exponent sign. If
 * one is found, the text splits there into real and imaginary parts. Otherwise the whole text is a
 * pure imaginary (trailing i or j) or a real number. Each numeric part is parsed by casting the
 * string to Type.DOUBLE through Data.cast.
 */
package com.torneno.core.type.complex;

import com.torneno.core.Data;
import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Takes a string to a (real or complex number)
 */
public class CastString extends Cast {
  
  @Override
  public <T> T cast(Type<T> to, Type from, Object toCast, Session session) throws InvalidTypeException {
    if (toCast == null) {
      return null;
    }
    
    String string = String.valueOf(toCast).trim();
    // Blank text yields null.
    if (string.length() == 0) {
      return null;
    }
    
    int plus = indexOfSign(string, '+');
    int minus = indexOfSign(string, '-');
    
    if (plus >= 0 || minus >= 0) {
      // When both signs occur, the first '+' is the split point, even if a '-' comes earlier.
      int index = plus >= 0 ? plus : minus;
      
      String r = string.substring(0, index);
      // a minus separator is kept as the sign of the imaginary part
      String i = string.substring(plus >= 0 ? index + 1 : index);
      
      // Example: "3-4i" splits at index 1 into r "3" and i "-4i", and stripping the suffix leaves
      // "-4", giving 3 - 4i.
      switch (i.charAt(i.length() - 1)) {
      case 'I':
      case 'J':
      case 'i':
      case 'j':
        i = i.substring(0, i.length() - 1);
      }
      
      return (T) new Complex(Data
          .cast(Type.DOUBLE, Type.STRING, r, session).doubleValue(), Data
          .cast(Type.DOUBLE, Type.STRING, i, session).doubleValue());
    }
    else {
      
      // With no inner sign, a trailing i or j marks a pure imaginary, e.g. "2j" gives real 0 and
      // imaginary 2; any other text is the real part.
      switch (string.charAt(string.length() - 1)) {
      case 'I':
      case 'J':
      case 'i':
      case 'j':
        return (T) new Complex(0, Data.cast(Type.DOUBLE, Type.STRING,
          string.substring(0, string.length() - 1), session).doubleValue());
      default:
        return (T) new Complex(Data.cast(Type.DOUBLE, Type.STRING, string, session)
            .doubleValue());
      }
      
    }
  }
  
  // Finds the sign from index 1 on, passing over any that is an exponent sign after 'e' or 'E'.
  private static int indexOfSign(String s, char c) {
    // The search starts at 1, so a leading sign stays with the real part, e.g. "-1+2i" splits at
    // the '+'.
    int index = s.indexOf(c, 1);
    // In "1e-5+2i" the '-' at index 2 follows 'e', so the search for '-' moves on and finds none.
    while (index > 0 && (s.charAt(index - 1) == 'e' || s.charAt(index - 1) == 'E')) {
      index = s.indexOf(c, index + 1);
    }
    return index;
  }

}
