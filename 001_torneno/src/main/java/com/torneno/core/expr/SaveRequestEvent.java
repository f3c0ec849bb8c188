/*
 * Carries the side effects of one handled save, together with the context they ran in, so that a
 * listener can revert or replay them. undoSideEffects walks the list backwards and puts back each
 * old value. redoSideEffects walks it forwards and puts back each new value. Both write either
 * straight into a top-level binding or through a context reference, then tell the UI listener
 * about each change. The list is the same instance the SaveRequest collected, not a copy.
 */
package com.torneno.core.expr;

import static com.torneno.core.util.PortablePreconditions.checkNotNull;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SaveRequestEvent {
  private static final Logger LOG = LoggerFactory.getLogger(SaveRequestEvent.class);

  private final AppianScriptContext context;
  private final Object source;
  private final List<LocalSideEffect> sideEffects;

  public SaveRequestEvent(AppianScriptContext context, Object source, List<LocalSideEffect> sideEffects) {
    // Context, source and side-effect list are all required. Each one is checked and stored in the
    // same step.
    this.context = checkNotNull(context);
    this.source = checkNotNull(source);
    this.sideEffects = checkNotNull(sideEffects);
  }

  /**
   * Wraps a single side effect, taking its context and source from the effect itself.
   */
  public SaveRequestEvent(LocalSideEffect localSideEffect) {
    this(
        localSideEffect.getLocalContext(),
        localSideEffect.getSource(),
        Collections.singletonList(localSideEffect)
    );
  }

  public AppianScriptContext getLocalContext() {
    return context;
  }

  public AppianScriptContextTop getGlobalContext() {
    // Undo and redo use this top-level context to reach the global bindings.
    return context.getAppianTopParent();
  }

  /**
   * Returns the source of this save request.
   */
  public Object getSource() {
    return source;
  }

  public List<LocalSideEffect> getSideEffects() {
    return sideEffects;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "["
        + "source:" + source
        + ",\n"
        + "sideEffects:" + sideEffects
        + "\n"
        + "]";
  }

  /**
   * A named action identified by an id, flagging whether it triggers a flow
   * change and whether it triggers validation.
   */
  public static final class Action {
    public static final String TAG_NAME = "action";
    private final String name;
    private final Id id;
    private final boolean triggerFlowChange;
    private final boolean triggerValidation;

    public Action(String action, Id id, boolean triggerFlowChange, boolean triggerValidation) {
      this.name = checkNotNull(action);
      this.id = checkNotNull(id);
      this.triggerFlowChange = triggerFlowChange;
      this.triggerValidation = triggerValidation;
    }

    public String getName() {
      return this.name;
    }

    public Id getId() {
      return this.id;
    }

    public boolean triggerFlowChange() {
      return triggerFlowChange;
    }

    public boolean triggerValidation() {
      return triggerValidation;
    }

    @Override
    public int hashCode() {
      // The hash covers only id and name, which matches equals. The two trigger flags are ignored
      // by both.
      return new PortableHashCodeBuilder().append(id).append(name).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Action)) {
        return false;
      }
      Action o = (Action) obj;
      // Two null ids match. Otherwise the ids must be equal.
      if (id != o.id && (id == null || !id.equals(o.id))) {
        return false;
      }
      return name == o.name || name != null && name.equals(o.name);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "[" + "name:" + name + ", " + "id:" + id + "]";
    }
  }

  public final void undoSideEffects(LocalSideEffectListener uiSource,
                                    boolean currentSaveRequestNotNull,
                                    LocalSideEffectListener localSideEffectListener,
                                    SaveRequest saveRequest) {
    AppianBindings topLevelBindings = this.getGlobalContext().getBindings();
    // Reverse order means the earliest old value is written last. For example, if effects A (1→2)
    // and B (2→3) hit the same variable, undoing B restores 2 and then A restores 1.
    for (int i = sideEffects.size() - 1; i >= 0; i--) {
      LocalSideEffect localSideEffect = sideEffects.get(i);
      ContextReference ref = localSideEffect.getReference();
      Value oldValue = localSideEffect.getOldValue();
      // An effect with no reference targets a top-level binding. It is logged when that binding is
      // missing or replace returns null.
      if (ref == null) {
        final Id targetBinding = localSideEffect.getTopLevelBindingId();
        if (targetBinding == null || topLevelBindings.replace(targetBinding, oldValue) == null) {
          LOG.error("Side effect " + localSideEffect + " was not found");
        }
      } else {
        ref.setValueNoExternalWrites(oldValue,
            Optional.empty(),
            currentSaveRequestNotNull,
            localSideEffectListener,
            saveRequest);
      }
      // The UI is sent the reverse event, so it sees the change as a save of the old value.
      uiSource.onSave(localSideEffect.getReverseSaveEvent(),
          currentSaveRequestNotNull,
          saveRequest);
    }
  }

  public final void redoSideEffects(LocalSideEffectListener uiSource,
                                    boolean currentSaveRequestNotNull,
                                    LocalSideEffectListener localSideEffectListener,
                                    SaveRequest saveRequest) {
    AppianBindings topLevelBindings = this.getGlobalContext().getBindings();
    int size = sideEffects.size();
    // Replays the effects in their original order, so the final value matches the one the save
    // produced.
    for (int i = 0; i < size; i++) {
      LocalSideEffect localSideEffect = sideEffects.get(i);
      ContextReference ref = localSideEffect.getReference();
      Value newValue = localSideEffect.getNewValue();
      if (ref == null) {
        final Id targetBinding = localSideEffect.getTopLevelBindingId();
        if (targetBinding == null || topLevelBindings.replace(targetBinding, newValue) == null) {
          LOG.error("Side effect " + localSideEffect + " was not found");
        }
      } else {
        ref.setValueNoExternalWrites(newValue,
            Optional.empty(),
            currentSaveRequestNotNull,
            localSideEffectListener,
            saveRequest);
      }
      // Here the UI gets the original side effect, not a reverse event.
      uiSource.onSave(localSideEffect, currentSaveRequestNotNull, saveRequest);
    }
  }
}
