/*
 * Turns a list into a record of the target type. A null list gives the target's null value, and a
 * non-empty list goes to the CastHead superclass. The value must be an array, because
 * Array.getLength rejects anything else.
 */
package com.torneno.core.type.record;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.validation.Validation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.common.CastHead;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastList extends CastHead {
  private Validation validation;

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return to.nullOf();
    }
    // An empty list casts to a validated blank record
    if (Array.getLength(value) == 0) {
      T record = to.blankOf();
      Value recordValue = to.valueOf(record);
      return validate(recordValue);
    }

    return super.cast(to, from, value, session);
  }

  private <T> T validate(Value recordValue) {
    // The Validation bean is looked up on first use and then kept in this instance field.
    if (validation == null) {
      validation = ApplicationContextHolder.getBean(Validation.class);
    }
    return (T) validation.validate(recordValue, null).getValue();
  }

}
