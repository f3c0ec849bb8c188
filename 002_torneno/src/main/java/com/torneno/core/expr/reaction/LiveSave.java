/*
 * A save target that forwards a value to a context reference and records the save trees that feed
 * it. newInstance returns read-only references unchanged. When the target is already a LiveSave,
 * newInstance flattens it: the new sources are appended to its existing ones and the save is aimed
 * at its inner reference, so LiveSaves never nest.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.BindContextReference;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ReadOnlyContextReference;
import com.torneno.core.expr.portable.Value;

import org.apache.commons.lang.ArrayUtils;

public final class LiveSave extends SaveTarget {

  private final SaveTree[] from;

  /**
   * The reference we are saving values to.
   *
   */
  private final ContextReference to;

  public static ContextReference newInstance(ContextReference to, SaveTree... from) {
    if (to instanceof ReadOnlyContextReference) {
      return to;
    }
    if (to instanceof LiveSave) {
      // Example: adding source B to LiveSave(to=R, from=[A]) produces LiveSave(to=R, from=[A, B]),
      // with the existing sources first.
      from = (SaveTree[]) ArrayUtils.addAll(((LiveSave)to).from, from);
      to = ((LiveSave)to).to;
    }
    return create(to, from);
  }

  /**
   * Creates a {@link LiveSave}, using the {@link BindContextReference} constructor
   * when the target is a bind reference.
   * 
   */
  private static LiveSave create(ContextReference to, SaveTree... from) {
    return to instanceof BindContextReference
            ? new LiveSave((BindContextReference)to, from)
            : new LiveSave(to, from);
  }

  private LiveSave(ContextReference to, SaveTree... from) {
    super(from, to.getReferable(), to.getContext(), to.getCastType());
    this.to = to;
    this.from = copy(from);
  }

  private LiveSave(BindContextReference to, SaveTree... from) {
    // A bind reference is passed itself as the referable, whereas other references pass the result
    // of getReferable().
    super(from, to, to.getContext(), to.getCastType());
    this.to = to;
    this.from = copy(from);
  }

  @Override
  protected void applySideEffect(Value fromValue) {
    to.setValue(fromValue);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(to.toString());
    for (ReactionTree v: this.from) {
      sb.append(" << ").append(v);
    }
    return sb.toString();
  }

}
