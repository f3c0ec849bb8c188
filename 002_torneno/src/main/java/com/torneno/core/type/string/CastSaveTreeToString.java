/*
 * Converts a save tree to a string using its toString output, ignoring the session.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.SaveTree;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastSaveTreeToString extends Cast {
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    SaveTree saveTree = (SaveTree) value;
    // This cast is unchecked, so callers must ask for a target type that can hold a string.
    return (T) saveTree.toString();
  }

}
