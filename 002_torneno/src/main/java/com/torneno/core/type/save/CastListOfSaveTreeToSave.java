/*
 * Collapses an array of save trees into one save string. Each tree is evaluated, rather than
 * processed as in the list cast, and stored as a save string. The resulting array is wrapped as a
 * list-of-save value and cast to a single save. Null input gives null.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.SaveTree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import javax.script.ScriptException;

/**
 *
 * Type Cast for a List of Save Trees into a single Save.
 *
 */
public class CastListOfSaveTreeToSave extends Cast {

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
                saves[i] = Type.SAVE.castStorage(saveTree.eval(),session);
            }

            // Wrapping the strings as a list-of-save value lets the save type's own storage cast
            // decide how several saves are joined into one.
            Value listOfSavesAsSaveExpression = Type.LIST_OF_SAVE.valueOf(saves);

            return (T) Type.SAVE.castStorage(listOfSavesAsSaveExpression,session);
        }catch (ScriptException e) {
            throw new AppianScriptException(e);
        }
    }

}
