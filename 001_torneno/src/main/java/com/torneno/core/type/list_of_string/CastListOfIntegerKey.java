/*
 * Renders each integer-key item as a string of the form "[typeName:core]", where typeName comes
 * from the source element type. Sentinel values map to fixed text, and other values use the target
 * datatype's mask when it has one. For example, with source type name K, the value 42 and no mask,
 * the item becomes "[K:42]".
 */
package com.torneno.core.type.list_of_string;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.string.Format;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Locale;

public class CastListOfIntegerKey extends Cast {

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    // Null items are never skipped. Each slot in the result is filled, at worst with an empty core
    // such as "[K:]".
    if (value == null) {
      return null;
    }

    final int length = PortableArray.getLength(value);
    final String result[] = new String[length];

    final String typeName = from.typeOf().getTypeName();
    for (int i = 0; i < length; ++i) {
      Number number = null;
      final Object item = PortableArray.get(value, i);
      
      String core;
      number = valueOf((Number)item);

      if (number == null) {
        core = "";
      } else {
        // explicitly convert object to int to be sure that it is an integer
        final int ivalue = number.intValue();
        // The boundary ints are markers: MIN_VALUE gives an empty core, MAX_VALUE gives ∞, and
        // -MAX_VALUE gives -∞. These match the clamping values used when numbers are cast to
        // integer keys.
        if (ivalue == Integer.MIN_VALUE) {
          core = "";
        } else if (ivalue == Integer.MAX_VALUE) {
          core = "\u221e";
        } else if (ivalue == -Integer.MAX_VALUE) {
          core = "-\u221e";
        } else {
          String mask = null;
          try {
            // The mask is read again for each item, and a datatype failure is treated the same as
            // having no mask.
            mask = to.getDatatype().getMask();
          } catch (final InvalidTypeException e) {
          }

          // A null or empty mask falls back to plain decimal text.
          if (mask == null || mask.length() == 0) {
            core = Integer.toString(ivalue);
          } else {
            // format with the type's mask in the session's validated locale
            Locale locale = session.getLocale();
            locale = EvaluationEnvironment.getLocalization().validateLocale(locale);
            core = Format.formatTextNumeric(ivalue, mask, locale);
          }
        }
      }

      result[i] = "[" + typeName + ":" + core + "]";
    }

    return (T) result;
  }
}
