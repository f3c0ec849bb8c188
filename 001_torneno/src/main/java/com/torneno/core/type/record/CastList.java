/*
 * Extends CastHead so that a null list yields the target's null value and an empty list yields a
 * validated blank record, while any other list is handled by CastHead.
 */
package com.torneno.core.type.record;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.common.CastHead;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * CastList allow casting empty list to a CDT record type
 */
public class CastList extends CastHead {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return to.nullOf();
    }

    if (PortableArray.getLength(value) == 0) {
      // The blank record is wrapped as a Value so validation can run on it, and the validated raw
      // value is what gets returned.
      T record = to.blankOf();
      Value recordValue = to.valueOf(record);
      return validate(recordValue);
    }

    return super.cast(to, from, value, session);
  }

  private <T> T validate(Value recordValue) {
    return (T) EvaluationEnvironment.getValidation().validate(recordValue, null, null, null).getValue();
  }

}
