package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

public final class AppianBindingsTop extends AppianBindings {

  private static final long serialVersionUID = -1215480103970577943L;

  public AppianBindingsTop() {
    this(null);
  }
  
  public AppianBindingsTop(Domain defaultDomain) {
    // The casts in this class depend on the map always being a BindingUpdatePublishingMap.
    super(new BindingUpdatePublishingMap(), defaultDomain); 
  }

  void setBindingUpdateListener(BindingValueUpdateListener listener) {
    ((BindingUpdatePublishingMap) getMap()).setMapUpdateListener(listener);
  }

  public void setAttributeAndNotify(Id name, Value value, Optional<Value[]> indices, CallSiteInfo callSiteInfo) {
    BindingUpdatePublishingMap map = (BindingUpdatePublishingMap) getMap();
    map.setAttributeAndNotify(name, value, indices, callSiteInfo);
  }

  /**
   * Replace an attribute value and notify the listener. Only updates the value
   * if name is already defined.
   * @param name The attribute name to replace.
   * @param value The new value.
   * @param indices The optional path into the value.
   * @return true if the value is replaced
   */
  public boolean replaceAttributeAndNotify(Id name, Value value, Optional<Value[]> indices) {
    BindingUpdatePublishingMap map = (BindingUpdatePublishingMap) getMap();
    // A name bound to null counts as undefined and is left unchanged.
    if (get(name) == null) {
      return false;
    } else {
      // No call site is known here, so the listener receives null callSiteInfo.
      map.setAttributeAndNotify(name, value, indices, null);
      return true;
    }
  }

  @Override
  public AppianBindingsTop copy() {
    // The copy keeps the default domain and has a fresh map with no listener, holding the same
    // entries.
    AppianBindingsTop copy = new AppianBindingsTop(getDefaultDomain());
    copy.putAll(this);
    return copy;
  }

  @Override
  public void initializeMemoryWeightAndAttachListener(PerEvaluationEvaluationMetrics evaluationMetrics) {
    // The sum of current values sets the baseline, and the listener then reports only differences.
    long sum = 0;
    for (Object o : values()) {
      sum += ((Value) o).getMemoryWeight();
    }
    evaluationMetrics.initializePersistedBindingsMemoryWeight(sum);
    setBindingUpdateListener((bindingId, oldValue, newValue, indices, callSiteInfo) -> {
      long oldSize = Value.getMemoryWeight(oldValue);
      long newSize = Value.getMemoryWeight(newValue);
      // Old 100 and new 40 decrement by 60. Equal weights make no metrics call.
      if (oldSize > newSize) {
        evaluationMetrics.decrementPersistedBindingsMemoryWeight(oldSize - newSize);
      } else if (oldSize < newSize) {
        evaluationMetrics.incrementPersistedBindingsMemoryWeight(newSize - oldSize, callSiteInfo);
      }
    });
  }
}
