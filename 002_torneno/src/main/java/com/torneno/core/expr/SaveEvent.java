package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.ContextReference;

/**
 * Represents a change to a top-level variable or an outparam within the given context.
 * <p>
 * If the change targets a value nested inside the variable, there is a reference to the
 * saved location: the local binding id is the id of that reference, and getTopLevelBindingId()
 * returns the reference's top-level id.
 * <p>
 * Otherwise there is no reference, and the binding id, getLocalBindingId() and
 * getTopLevelBindingId() are all the same.
 */
public final class SaveEvent {

  private final String source;
  private final Id localBindingId; //The local binding that the set applies to
  private final Id topLevelBindingId; //The top-level binding. May be the same as localBindingId
  /**
   * Kept apart from localBindingId and topLevelBindingId, which differ from it for nested saves;
   * getReverseSaveEvent passes it back to the constructor.
   */
  private final Id bindingId;
  private final Value oldValue;
  private final Value newValue;
  private final ContextReference reference;
  private final AppianScriptContext localContext;

  /**
   * Saves the whole variable: with no reference, the binding, local and top-level ids are all the
   * same.
   */
  public SaveEvent(String source, Id binding, Value oldValue, Value newValue, AppianScriptContext localContext) {
    this(source, binding, oldValue, newValue, null, localContext);
  }

  /**
   * @param source       The cause of the request
   * @param binding      The application variable being changed
   * @param oldValue     The current value of the application variable (before change)
   * @param newValue     The new value of the application variable (after the change)
   * @param reference    The {@link ContextReference} to the saved location, or null if
   *                     the variable itself is changed
   * @param localContext The context of the values in {@code oldValue} and {@code newValue}
   */
  public SaveEvent(String source, Id binding, Value oldValue, Value newValue, ContextReference reference, AppianScriptContext localContext) {
    this.source = source;
    this.localContext = localContext;

    this.bindingId = binding;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.reference = reference;

    this.localBindingId = reference == null ? bindingId : reference.getId(); // if there is no reference, the bindingId and localBindingId are the same
    // For a nested save this comes from the reference rather than from binding.
    this.topLevelBindingId = reference == null ? bindingId : reference.getTopLevelId();
  }

  /**
   * Returns the cause of the request.
   */
  public String getSource() {
    return source;
  }

  public Id getTopLevelBindingId() {
    return topLevelBindingId;
  }

  /**
   * Returns the same as getTopLevelBindingId() if there is no reference.
   *
   * Otherwise returns the id of the reference returned by getReference().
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

  /**
   * Returns the ContextReference for nested assignments.
   *
   * Will return null if the variable is changed directly (no references).
   */
  ContextReference getReference() {
    return reference;
  }

  /**
   * Returns the context associated with the old/new values
   */
  public AppianScriptContext getLocalContext() {
    return localContext;
  }

  /**
   * Swaps old and new values but keeps source, binding, reference and context, so the ids match
   * this event's; reversing twice gives back the original values.
   */
  public SaveEvent getReverseSaveEvent() {
    return new SaveEvent(source, bindingId, newValue, oldValue, reference, localContext);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SaveEvent[source:").append(source).append(",\n");
    // For nested saves only the reference is printed, not the binding id.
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
