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
    // The size is bytes for a byte[] and chars otherwise. Any other type, or null, makes toString
    // throw.
    int size = (serializedBindings instanceof byte[])
            ? ((byte[]) serializedBindings).length
            : ((String) serializedBindings).length();

    return getClass().getSimpleName() + "[serialized bindings size:" + size + "]";
  }
}
