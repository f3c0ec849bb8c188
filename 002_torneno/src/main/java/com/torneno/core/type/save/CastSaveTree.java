/*
 * Evaluates a single save tree and casts the result to save storage, turning the checked
 * ScriptException into an unchecked AppianScriptException.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.SaveTree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import javax.script.ScriptException;

public class CastSaveTree extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        // A value that is not a SaveTree fails this cast before evaluation starts.
        SaveTree saveTree = (SaveTree) value;
        try {
            return (T) Type.SAVE.castStorage(saveTree.eval(), session);
        } catch (ScriptException e) {
            throw new AppianScriptException(e);
        }
    }

}
