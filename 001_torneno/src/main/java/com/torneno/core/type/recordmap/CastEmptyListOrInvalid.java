/*
 * Casts a value to a record-proxy type, accepting only empty or absent input: null, a value the
 * source type treats as null, or an empty string each yield null. A zero-length array yields an
 * empty record map, and any other value raises a TypeCastException.
 */
package com.torneno.core.type.recordmap;

import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastEmptyListOrInvalid extends Cast {

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session)
      throws InvalidTypeException {
    // The target type is checked before the value is examined, so a non-record-proxy target fails
    // even when the value is null.
    boolean isRecordProxyDatatype = RecordProxyDatatypeUtils.isRecordProxyDatatype(to);
    if (!isRecordProxyDatatype) {
      throw new TypeCastException(to, from, "Can not cast to generic record map type");
    }
    if (value == null) {
      return null;
    }
    if (from.isNull(value)) {
      return null;
    }
    if ("".equals(value)) {
      return null;
    }
    // The empty map is created for the record type named by the local part of the target's
    // qualified name. It is built with a factory over the literal storage type factory and thunk
    // taken from the current evaluation environment.
    if (PortableArray.getLength(value) == 0) {
      PortableLiteralStorageTypeFactory literalStorageTypeFactory = EvaluationEnvironment.getLiteralStorageTypeFactory();
      Thunk thunk = EvaluationEnvironment.getThunk();
      RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
      return (T) recordMapFactory.empty(to.getQName().getLocalPart());
    }
    throw new TypeCastException(to, from, "CastInvalid");
  }
}
