/*
 * Converts an array of save trees into an array of save strings of the same length, one per tree.
 * Each tree is processed, and only the last one gets a true flag. Null input gives null, and a
 * ScriptException becomes an unchecked AppianScriptException.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.SaveTree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import javax.script.ScriptException;

/**
 *
 * Type Cast for a List of Save Trees Into a List of Saves.
 *
 */
public class CastListOfSaveTree extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {
        try {
            Object[] saveTrees = (Object[]) value;
            if(saveTrees == null) {
                return null;
            }

            int length=saveTrees.length;
            String[] saves = new String[length];
            for(int i = 0; i < length; i++) {
                SaveTree saveTree = (SaveTree) saveTrees[i];
                // The flag is true only at the last index, so three trees are processed with
                // false, false, true.
                saves[i] = Type.SAVE.castStorage(saveTree.process(i == (length -1)),session);
            }
            return (T) saves;
        }catch (ScriptException e) {
            throw new AppianScriptException(e);
        }
    }

}
