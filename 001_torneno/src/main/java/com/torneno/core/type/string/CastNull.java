/*
 * Produces the text shown for a null value. This is the NULL datatype's mask when it is non-empty,
 * and otherwise an empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastNull extends Cast {

  /**
   * This is set once in the constructor. An InvalidTypeException while reading the mask leaves it
   * empty.
   */
  private String nulltext = "";

  public CastNull() {
    String mask = null;
    try {
      mask = Type.NULL.getDatatype().getMask();
      if (mask != null && mask.length() > 0) {
        nulltext = mask;
      }
    } catch (InvalidTypeException e) {
    }
  }

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session) {
    String nulltext = this.nulltext;
    // For targets other than NULL, the mask is re-read on every call instead of using the cached
    // field.
    if (!Type.NULL.equals(to)) {
      String mask = null;
      try {
        mask = Type.NULL.getDatatype().getMask();
        if (mask != null && mask.length() > 0) {
          nulltext = mask;
        }
      } catch (InvalidTypeException e) {
      }
    }
    return (T) nulltext;
  }
}
