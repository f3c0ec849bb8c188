package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/**
 * A custom implementation of AppianBindings to be put on the top script context.
 * This uses a custom BindingUpdatePublishingMap as the AppianBindings map which provides
 * a notification mechanism for binding updates.
 */
public final class AppianBindingsTop extends AppianBindings {
  private static final long serialVersionUID = -1215480103970577943L;

  public AppianBindingsTop() {
    super(new BindingUpdatePublishingMap());
  }

  /**
   * The cast holds because the only constructor installs a BindingUpdatePublishingMap as the map.
   */
  public void setBindingUpdateListener(BindingValueUpdateListener listener) {
    ((BindingUpdatePublishingMap) super.map).setMapUpdateListener(listener);
  }

  /**
   * Lets each write choose whether the binding update listener is told about it.
   */
  public Value put(Id name, Value value, Optional<Value[]> indices, boolean notifyBindingsListener) {
    return ((BindingUpdatePublishingMap) super.map).put(name, value, indices, notifyBindingsListener);
  }

  @Override
  public AppianBindingsTop copy() {
    // Default domain and parent are carried over along with the entries.
    AppianBindingsTop copy = new AppianBindingsTop();
    copy.setDefaultDomain(getDefaultDomain());
    copy.setParent(getParent());
    copy.putAll(this);
    return copy;
  }

  /**
   * Carries over default domain and parent as well as the entries, so the result can stand in for
   * the given bindings.
   */
  public static AppianBindingsTop fromAppianBindings(AppianBindings bindings) {
    AppianBindingsTop top = new AppianBindingsTop();
    top.setDefaultDomain(bindings.getDefaultDomain());
    top.setParent(bindings.getParent());
    top.putAll(bindings);
    return top;
  }
}
