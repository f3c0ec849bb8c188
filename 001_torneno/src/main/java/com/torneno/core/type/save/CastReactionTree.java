/*
 * Turns a SaveTree value into its encrypted save form through toEncryptedSave.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastReactionTree extends Cast {
    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
        // The value must be a non-null SaveTree, because both the cast and the call below rely on
        // it.
        SaveTree saveTree = (SaveTree) value;
        return (T) saveTree.toEncryptedSave();
    }
}
