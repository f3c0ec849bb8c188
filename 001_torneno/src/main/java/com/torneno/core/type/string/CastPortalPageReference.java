/*
 * Casts a PortalPageReference to its URL stub, returning an empty string for null. A non-null
 * input of any other type fails the cast.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.PortalPageReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastPortalPageReference extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    return (value == null) ? (T) "" : (T) ((PortalPageReference) value).getUrlStub();
  }

}
