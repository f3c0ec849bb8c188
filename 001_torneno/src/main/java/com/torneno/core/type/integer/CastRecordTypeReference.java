package com.torneno.core.type.integer;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
* Casts a RecordTypeReference, which is a holder for a record type UUID, to an integer.
* This cast looks up the proxy type for the given UUID and returns its type id.
*
* Throws if the passed UUID does not resolve to a proxy type with a type id.
*
*/
public class CastRecordTypeReference extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) throws InvalidTypeException {
    if (o == null) {
      return null;
    }

    // Input that is not a RecordTypeReference fails with ClassCastException.
    RecordTypeReference recordTypeReference = (RecordTypeReference) o;
    String recordTypeUuid = recordTypeReference.getUuid();
    Type proxyType = RecordProxyDatatypeUtils.getProxyType(recordTypeUuid);

    // An unresolved UUID, or a proxy type without an id, is an error, unlike a null input, which
    // gives null.
    if (proxyType == null || proxyType.getTypeId() == null) {
      throw new InvalidTypeException("Failed to get proxy type from record type UUID " + recordTypeUuid);
    }

    // intValue narrows the type id to an int.
    return (T) Integer.valueOf(proxyType.getTypeId().intValue());
  }
}
