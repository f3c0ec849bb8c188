/*
 * Carries the context, source key and ordered side effects of one client edit to listeners. It can
 * also replay those effects on the top-level context. Undo walks the effects from last to first
 * and writes each old value. Redo walks them from first to last and writes each new value. Either
 * way, the UI source is told about every step. Action is a nested value type that names an
 * id-bound action and carries flow-change and validation flags.
 */
package com.torneno.core.expr;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.UiSource;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Event for notifying an edit to core platform
 */
public final class SaveRequestEvent {
  private static final Logger LOG = Logger.getLogger(SaveRequestEvent.class);

  /**
   * Equality and hashing use only id and name, so two actions that differ only in their flags are
   * equal.
   */
  public static final class Action {
    public static final String TAG_NAME = "action";

    private final String name;
    private final Id id;
    private final boolean triggerFlowChange;
    private final boolean triggerValidation;

    /**
     * A null name or id fails immediately with a NullPointerException.
     */
    public Action(final String action, final Id id, final boolean triggerFlowChange, final boolean triggerValidation) {
      name = Preconditions.checkNotNull(action);
      this.id = Preconditions.checkNotNull(id);
      this.triggerFlowChange = triggerFlowChange;
      this.triggerValidation = triggerValidation;
    }

    public String getName() {
      return name;
    }

    public Id getId() {
      return id;
    }

    public boolean triggerFlowChange() {
      return triggerFlowChange;
    }

    public boolean triggerValidation() { return triggerValidation; }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(id).append(name).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof Action)) {
        return false;
      }
      final Action o = (Action) obj;
      return new EqualsBuilder().append(id, o.id).append(name, o.name).isEquals();
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "[" + "name:" + name + ", id:" + id + "]";
    }
  }

  private final AppianScriptContext context;

  /**
   * The key associated with the edit
   */
  private final Object source;

  /**
   * The proposed changes at the end of this expression/rule.
   */
  private final List<LocalSideEffect> sideEffects;

  /**
   * All three arguments must be non-null; the list is stored as given, not copied.
   */
  public SaveRequestEvent(final AppianScriptContext context, final Object source, final List<LocalSideEffect> sideEffects) {
    this.context = Preconditions.checkNotNull(context);
    this.source = Preconditions.checkNotNull(source);
    this.sideEffects = Preconditions.checkNotNull(sideEffects);
  }

  public SaveRequestEvent(final LocalSideEffect localSideEffect) {
    // Wraps one effect, taking its context and source from that effect.
    this(localSideEffect.getLocalContext(), localSideEffect.getSource(),
        Collections.singletonList(localSideEffect));
  }

  /**
   * Get the local scripting context.
   *
   * @return the local scripting context.
   */
  public AppianScriptContext getLocalContext() {
    return context;
  }

  /**
   * The context that should be mutated if one wants changes in the UI.
   */
  public AppianScriptContextTop getGlobalContext() {
    // Edits meant to reach the UI go to the top parent, not to the local context.
    return context.getAppianTopParent();
  }

  /**
   * The source of the edit, can be used to filter down to more specific handlers.
   */
  public Object getSource() {
    return source;
  }

  public List<LocalSideEffect> getSideEffects() {
    // This is the stored list itself, so callers see and can change the same effects.
    return sideEffects;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[source:" + source + ",\nsideEffects:" + sideEffects + "\n" + "]";
  }

  /**
   * Loop over and revert side effects in reverse order.
   */
  public final void undoSideEffects(final UiSource uiSource) {
    // Reverse order restores the earliest value when several effects touch one target: with x 1→2
    // and then 2→3, undo writes 2 and then 1, leaving x = 1.
    final AppianBindings topLevelBindings = getGlobalContext().getBindings();
    for (int i = sideEffects.size() - 1; i >= 0; i--) {
      final LocalSideEffect localSideEffect = sideEffects.get(i);
      final ContextReference ref = localSideEffect.getReference();
      final Value oldValue = localSideEffect.getOldValue();
      if (ref == null) {
        // An effect without a reference targets a top-level binding by id; only an existing key is
        // overwritten, and a missing one is logged and skipped.
        Id targetBinding = localSideEffect.getTopLevelBindingId();
        if (targetBinding != null && topLevelBindings.containsKey(targetBinding)) {
          topLevelBindings.put(targetBinding, oldValue);
        } else {
          LOG.error("Side effect " + localSideEffect + " was not found");
        }
      } else {
        ref.setValueNoExternalWrites(oldValue, Optional.empty());
      }
      // The UI is notified even when the binding was not found.
      uiSource.onSave(localSideEffect.getReverseSaveEvent());
    }
  }

  /**
   * Loop over and reapply side effects in order.
   */
  public final void redoSideEffects(final UiSource uiSource) {
    final AppianBindings topLevelBindings = getGlobalContext().getBindings();
    // Forward order replays the same example as x = 2 and then x = 3, so the last write wins.
    for (int i = 0, len = sideEffects.size(); i < len; i++) {
      final LocalSideEffect localSideEffect = sideEffects.get(i);
      final ContextReference ref = localSideEffect.getReference();
      final Value newValue = localSideEffect.getNewValue();
      if (ref == null) {
        Id targetBinding = localSideEffect.getTopLevelBindingId();
        if (targetBinding != null && topLevelBindings.containsKey(targetBinding)) {
          topLevelBindings.put(targetBinding, newValue);
        } else {
          LOG.error("Side effect " + localSideEffect + " was not found");
        }
      } else {
        ref.setValueNoExternalWrites(newValue, Optional.empty());
      }
      // Redo reports the effect itself, while undo reports the effect's reverse save event.
      uiSource.onSave(localSideEffect);
    }
  }


}
