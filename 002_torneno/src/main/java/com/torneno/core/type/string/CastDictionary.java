/*
 * Casts a dictionary to text. If the target type has a mask, the work goes to
 * CastFieldAddressableMask.mask. Otherwise entries are written as [key:value,key:value], with each
 * key formatted by its own key type and each value wrapped in a Variant for Data.toString.
 */
package com.torneno.core.type.string;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDictionary extends Cast {
  public static final String OPEN = "[";
  public static final String CLOSE = "]";
  public static final String SEPARATOR = ",";
  public static final String RELATION = ":";

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return (T) "";
    }

    // An InvalidTypeException from getDatatype is not caught here and propagates to the caller.
    String mask = to.getDatatype().getMask();
    if (mask != null && mask.length() != 0) {
      return (T) CastFieldAddressableMask.mask(from, (FieldAddressable) value, from.typeOf(), session, mask);
    }

    Dictionary dictionary = (Dictionary) value;
    Object keys[] = dictionary.getKeys();
    Type keyTypes[] = dictionary.getKeyTypes();

    StringBuilder sb = new StringBuilder();
    sb.append(OPEN);

    int length = keys.length;
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(SEPARATOR);
      }
      Object key = keys[i];
      sb.append(Data.toString(keyTypes[i], key, session));
      sb.append(RELATION);
      Value entry = (Value) dictionary.getAtIndex(i);
      // A null entry is passed as null rather than wrapped, and Data.toString decides how it
      // prints.
      sb.append(Data.toString(Type.VARIANT, entry == null ? null : new Variant(entry), session));
    }

    sb.append(CLOSE);
    return (T) sb.toString();
  }
}
