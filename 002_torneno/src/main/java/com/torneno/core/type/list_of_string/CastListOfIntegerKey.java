package com.torneno.core.type.list_of_string;

import com.torneno.core.Localization;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.string.Format;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.Locale;

/**
 * Renders each number in an array as a string of the form "[typeName:core]", where typeName is the
 * name of the source element type. The core text depends on the value and on the target's mask.
 */
public class CastListOfIntegerKey extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null)
      return null;
    
    int length = Array.getLength(value);
    String[] result = new String[length];
    String typeName = from.typeOf().getTypeName();
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      
      Number number = valueOf((Number) item);
      String core;
      // A null value or Integer.MIN_VALUE gives an empty core, as in "[T:]".
      if (number == null) {
        core = "";
        result[i] = "[" + typeName + ":" + core + "]";
        continue;
      }
      
      int ivalue = number.intValue();
      if (ivalue == Integer.MIN_VALUE) {
        core = "";
        result[i] = "[" + typeName + ":" + core + "]";
        continue;
      }
      
      // Integer.MAX_VALUE and -Integer.MAX_VALUE are rendered as the infinity sign and its
      // negative, matching the clamp bounds used by the numeric casts.
      if (ivalue == Integer.MAX_VALUE) {
        core = "\u221e";
        result[i] =  "[" + typeName + ":" + core + "]";
        continue;
      }
      
      if (ivalue == -Integer.MAX_VALUE) {
        core = "-\u221e";
        result[i] = "[" + typeName + ":" + core + "]";
        continue;
      }
      
      // The mask is read again for each element. If reading it throws InvalidTypeException, mask
      // stays null and the plain decimal form is used.
      String mask = null;
      try {
        mask = to.getDatatype().getMask();
      } catch (InvalidTypeException e) {
        // ok
      }

      // With no mask, 42 gives "[T:42]".
      if ((mask == null) || (mask.length() == 0)) {
        core = Integer.toString(ivalue);
        result[i] = "[" + typeName + ":" + core + "]";
        continue;
      }
      
      // The session locale is validated before formatting, so the masked text follows the locale
      // actually in use.
      Locale locale = session.getLocale();
      locale = Localization.validateLocale(locale);
      core = Format.formatTextNumeric(ivalue, mask, locale);

      result[i] = "[" + typeName + ":" + core + "]";
    }

    return (T)result;
  }
}
