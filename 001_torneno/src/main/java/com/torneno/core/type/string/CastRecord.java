/*
 * Formats a record as text. When the source datatype has a mask, the output goes through
 * CastFieldAddressableMask; otherwise the record is shown as a bracketed list of key=value pairs.
 */
package com.torneno.core.type.string;

import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastRecord extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return (T) "";
    }
    String mask = null;
    try {
      mask = from.getDatatype().getMask();
    } catch (InvalidTypeException e) {
      // Ignore, just means no mask
    }
    // The masked path treats the value as FieldAddressable and passes along the result of
    // to.typeOf().
    if (mask != null && mask.length() != 0) {
      return (T) CastFieldAddressableMask.mask(from, (FieldAddressable) value, to.typeOf(), session, mask);
    }

    com.torneno.core.data.Record record = (com.torneno.core.data.Record) value;
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    // A record that reports itself null prints as "[]". Otherwise fields keep index order, as in
    // "[a=1, b=x]", with each value formatted by its field type.
    if (!record.isNull()) {
      for (int i = 0, length = record.size(); i < length; i++) {
        if (i != 0) {
          sb.append(", ");
        }
        sb.append(from.getKey(i));
        sb.append("=");
        sb.append(Data.toString(from.getKeyType(i), record.getAtIndex(i), session));
      }
    }
    sb.append("]");

    return (T) sb.toString();
  }

}
