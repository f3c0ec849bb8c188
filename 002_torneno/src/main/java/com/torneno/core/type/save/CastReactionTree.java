/*
 * Casts a SaveTree to its encrypted save form by calling toEncryptedSave on it.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastReactionTree extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    SaveTree saveTree = (SaveTree) value;
    // Whatever toEncryptedSave returns is handed back through an unchecked cast to T.
    return (T) saveTree.toEncryptedSave();
  }
}
