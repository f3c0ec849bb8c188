/*
 * Implements a save target that writes the value produced by its save trees into a context
 * reference. newInstance flattens nesting: when the target is itself a LiveSave, that save's trees
 * are merged with the new ones and its inner target is used instead, so the result never wraps
 * another LiveSave. create picks the constructor by whether the target is a BindContextReference;
 * that constructor passes the reference itself to the superclass as the referable instead of
 * getReferable(). applySideEffect forwards the value to the target's setValue.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.data.BindContextReference;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableArrayUtils;

public final class LiveSave extends SaveTarget {
  private final SaveTree[] from;
  private final ContextReference to;

  /**
   * Creates a live save that writes to {@code to}. If {@code to} is itself a
   * {@code LiveSave}, its save trees are merged with {@code from} and its target is used.
   */
  public static ContextReference newInstance(ContextReference to, SaveTree... from) {
    SaveTree[] fromTrees = from;
    if (to instanceof LiveSave) {
      LiveSave liveSaveTo = (LiveSave) to;
      // The merged array is sized by allLength over both arrays before appendAllInto fills it.
      int fromTreesLength = PortableArrayUtils.allLength(liveSaveTo.from, from);
      fromTrees = PortableArrayUtils.appendAllInto(liveSaveTo.from, from, new SaveTree[fromTreesLength]);
      to = ((LiveSave) to).to;
    }
    return create(to, fromTrees);
  }

  private static LiveSave create(ContextReference to, SaveTree... from) {
    // Overload choice is made at runtime here, since the parameter's static type is
    // ContextReference.
    if (to instanceof BindContextReference) {
      return new LiveSave((BindContextReference) to, from);
    }
    return new LiveSave(to, from);
  }

  private LiveSave(ContextReference to, SaveTree... from) {
    super(from, to.getReferable(), to.getContext(), to.getCastType());
    this.to = to;
    this.from = copy(from);
  }

  private LiveSave(BindContextReference to, SaveTree... from) {
    super(from, to, to.getContext(), to.getCastType());
    this.to = to;
    this.from = copy(from);
  }

  @Override
  protected void applySideEffect(Value fromValue, boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {
    to.setValue(fromValue, currentSaveRequestNotNull, localSideEffectListener, saveRequest);
  }

  @Override
  public String toString() {
    // The output is the target followed by each save tree, each one prefixed with " << ".
    StringBuilder sb = new StringBuilder(to.toString());
    for (ReactionTree v : from) {
      sb.append(" << ").append(v);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hashing are left to SaveTarget; the fields from and to are not compared here.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

}
