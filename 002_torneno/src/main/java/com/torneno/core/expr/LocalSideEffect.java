package com.torneno.core.expr;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.portable.Value;

/*
 * Records a change of a binding, or of a context reference, together with its old and new
 * values and the local context in which it was made.
 */
public final class LocalSideEffect {
  private final String source;
  private final Id localBindingId;
  private final Id topLevelBindingId;
  private final Id bindingId;
  private final Value oldValue;
  private final Value newValue;
  private final ContextReference reference;
  private final AppianScriptContext localContext;

  /**
   * Creates a save with no reference which therefore must be a binding.
   */
  public LocalSideEffect(String source, Id binding, Value oldValue, Value newValue, AppianScriptContext localContext) {
    // With no reference, this side effect always describes a binding.
    this(source, binding, oldValue, newValue, null, localContext);
  }

  public LocalSideEffect(String source, Id binding, Value oldValue, Value newValue, ContextReference reference,
      AppianScriptContext localContext) {
    this.source = source;
    this.localContext = localContext;
    this.bindingId = binding;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.reference = reference;
    // With a reference, the local and top-level ids come from it. Without one, both equal the
    // binding id.
    this.localBindingId = reference == null ? bindingId : reference.getId();
    this.topLevelBindingId = reference == null ? bindingId : reference.getTopLevelId();
  }

  public String getSource() {
    return source;
  }

  /**
   * @return The top-level id in the reference, or the binding id if there is no reference.
   */
  public Id getTopLevelBindingId() {
    return topLevelBindingId;
  }

  /**
   * @return The most local id in the reference, or the binding id if there is no reference.
   */
  public Id getLocalBindingId() {
    return localBindingId;
  }

  public Value getOldValue() {
    return oldValue;
  }

  public Value getNewValue() {
    return newValue;
  }

  ContextReference getReference() {
    return reference;
  }

  public AppianScriptContext getLocalContext() {
    return localContext;
  }

  public LocalSideEffect getReverseSaveEvent() {
    // Swaps the old and new values and keeps the source, binding, reference and context, so
    // applying it undoes this change.
    return new LocalSideEffect(source, bindingId, newValue, oldValue, reference, localContext);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SaveEvent[");

    sb.append("source:").append(source).append(",\n");
    if (reference == null) {
      sb.append("binding:").append(bindingId);
    } else {
      sb.append("reference:").append(reference);
    }
    sb.append(",\noldValue:").append(oldValue);
    sb.append(",\nnewValue:").append(newValue);

    return sb.toString();
  }
}
