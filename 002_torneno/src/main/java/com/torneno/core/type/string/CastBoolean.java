/*
 * Casts a boolean held as a number to a string, where zero maps to the false text and any other
 * value to the true text. The texts start as STRING_TRUE and STRING_FALSE. The constructor
 * replaces them from the BOOLEAN datatype's mask, and each call replaces them from the target's
 * mask when the target is not BOOLEAN.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastBoolean extends Cast {
  private String t = STRING_TRUE;
  private String f = STRING_FALSE;

  public CastBoolean() {
    // Work happens on locals that are assigned to the fields at the end, so a failed mask lookup
    // leaves the defaults.
    String t = this.t;
    String f = this.f;

    String mask = null;
    try {
      mask = Type.BOOLEAN.getDatatype().getMask();
      if (mask != null && mask.length() > 0) {
        // A mask is split at its first semicolon. For example, "Yes;No" gives Yes and No, while
        // ";No" keeps the default true text. A mask with no semicolon changes nothing.
        int index = mask.indexOf(';');
        if (index >= 0) {
          t = mask.substring(0, index);
          f = mask.substring(index + 1);
          if (t.length() == 0) {
            t = STRING_TRUE;
          }
          if (f.length() == 0) {
            f = STRING_FALSE;
          }
        }
      }
    } catch (InvalidTypeException ignorable) {
      // do nothing
    }

    this.t = t;
    this.f = f;
  }


  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    String t = this.t;
    String f = this.f;

    // For a BOOLEAN target the constructor has already applied its mask.
    if (Type.BOOLEAN.equals(to)) {
      // We don't need to extract a mask.
    } else {
      String mask = null;
      try {
        mask = to.getDatatype().getMask();
        if (mask != null && mask.length() > 0) {
          int index = mask.indexOf(';');
          if (index >= 0) {
            t = mask.substring(0, index);
            f = mask.substring(index + 1);
            if (t.length() == 0) {
              t = STRING_TRUE;
            }
            if (f.length() == 0) {
              f = STRING_FALSE;
            }
          }
        }
      } catch (InvalidTypeException ignorable) {
        // do nothing
      }
    }

    // A null value gives "", and so does a number that valueOf maps to null.
    if (value == null) {
      return (T) "";
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    }
    return number.intValue() == 0 ? (T) f : (T) t;
  }

}
