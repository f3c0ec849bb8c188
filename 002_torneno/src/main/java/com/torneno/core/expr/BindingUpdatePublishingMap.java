package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Optional;

/**
 * Map of bindings that notifies a listener when a binding value is updated.
 */
final class BindingUpdatePublishingMap extends LinkedHashMap<Id, Value> {

  private BindingValueUpdateListener listener;

  @Override
  public Value put(Id key, Value value) {
    // Default for normal puts is notify listener
    return put(key, value, Optional.empty(), true);
  }

  /**
   * Always stores the value and returns the previous one, which is null for a new key. The
   * listener is told the old and new value only when notify is true and a listener is set.
   */
  protected Value put(Id key, Value value, Optional<Value[]> indices, boolean notifyBindingsListener) {
    Value old = super.put(key, value);
    if (!notifyBindingsListener) {
      return old;
    }
    if (listener != null) {
      listener.onValueUpdate(key, old, value, indices);
    }
    return old;
  }

  /**
   * Returns this so it can be chained. Passing null stops notifications.
   */
  public BindingUpdatePublishingMap setMapUpdateListener(BindingValueUpdateListener listener) {
    this.listener = listener;
    return this;
  }
}
