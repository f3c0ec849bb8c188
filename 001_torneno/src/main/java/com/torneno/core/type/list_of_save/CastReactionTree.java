/*
 * Wraps a SaveTree in a one-element String array holding its encrypted save form.
 */
package com.torneno.core.type.list_of_save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastReactionTree extends Cast {

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    // Unlike the other casts, this one has no null check, so value must be a non-null SaveTree.
    final SaveTree saveTree = (SaveTree) value;
    return (T) new String[] { saveTree.toEncryptedSave() };
  }
}
