/*
 * Casts a dictionary to another dictionary type by casting the vector of field values to the
 * target element type. Keys and key types are kept unchanged.
 */
package com.torneno.core.type.dictionary;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastDictionary extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    Type toTypeOf = to.typeOf();
    Type fromTypeOf = from.typeOf();

    // When the source and target element types are equal, the original dictionary object is
    // returned without copying.
    if (!fromTypeOf.equals(toTypeOf)) {
      Dictionary dictionary = (Dictionary) value;
      Object values = dictionary.getFieldStorageValues();

      // A dictionary whose field values are null is also returned as it is, even when the element
      // types differ.
      if (values != null) {
        Object valuesAfterCast = Data.castVector(toTypeOf, fromTypeOf, values, session);
        // A new Dictionary is built from the cast values, so the source dictionary is left
        // unchanged.
        return (T) new Dictionary(dictionary.getKeys(), dictionary.getKeyTypes(), valuesAfterCast);
      }
    }

    return (T) value;
  }

}
