package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.SaveCompleted;

@SuppressWarnings("serial") 
public final class RestoreContextEvent extends SaveCompleted {

  private final Object serializedBindings;

  public RestoreContextEvent(Object serializedBindings) {
    this.serializedBindings = serializedBindings;
  }

  public Object getSerializedBindings() {
    return serializedBindings;
  }

  @Override
  public String toString() {
    // The size is bytes for a byte[] and chars for a String. Any other type, or null, is described
    // without a size.
    if (!(serializedBindings instanceof byte[]) && !(serializedBindings instanceof String)) {
      return getClass().getSimpleName() + "[serialized bindings type:"
          + (serializedBindings == null ? "null" : serializedBindings.getClass().getName()) + "]";
    }
    int size = (serializedBindings instanceof byte[])
            ? ((byte[]) serializedBindings).length
            : ((String) serializedBindings).length();

    return getClass().getSimpleName() + "[serialized bindings size:" + size + "]";
  }
}
