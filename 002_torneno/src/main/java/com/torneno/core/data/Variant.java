/*
 * Wraps an existing Value as a Variant by copying its type and raw value, and renders it either as
 * a converted parameter or as text cast to the string type.
 */
package com.torneno.core.data;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.converters.ValueParameterConverter;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.Serializable;

public class Variant extends Value implements Nullable, CoreData, Serializable, DeepCloneable {
  static final long serialVersionUID = 1L;

  /**
   * Only the type and value of the argument are kept, not the argument itself; a null argument
   * fails here on getType.
   */
  public Variant(Value valueToWrapInVariant) {
    super(valueToWrapInVariant.getType(), valueToWrapInVariant.getValue());
  }

  @Override
  public Variant clone() {
    return (Variant) super.clone();
  }

  @Override
  public Object asParameter() {
    return ValueParameterConverter.convertValue(getType(), getValue());
  }

  @Override
  public String toString(Session session) {
    Type type = getType();
    // A variant with no type renders as an empty string and is never cast.
    if(type == null){
      return "";
    }
    try {
      return Data.cast(Type.STRING, type, getValue(), session);
    } catch (InvalidTypeException e) {
      return "[Invalid Variant Type " + type + ":" + e + "]";
    }
  }
}
