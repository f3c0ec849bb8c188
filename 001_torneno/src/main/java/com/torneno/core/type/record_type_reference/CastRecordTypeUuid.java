/*
 * Builds a record type reference from a UUID string through the evaluation environment's literal
 * storage type factory.
 */
package com.torneno.core.type.record_type_reference;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Cast a uuid to a type-reference.
 */
public class CastRecordTypeUuid extends Cast {

  public CastRecordTypeUuid() {
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> castTo, Type castFrom, Object from, Session session) throws InvalidTypeException {
    // A null source maps to null without touching the factory.
    if (from == null) {
      return null;
    }
    // Non-String input throws ClassCastException here.
    String value = (String) from;
    return (T) EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordTypeReference(value);
  }

}
