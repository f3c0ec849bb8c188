/*
 * Joins an array of save strings into one save expression. Null input gives null, and an empty
 * array gives an empty string. A single entry is returned unchanged. Larger arrays need an
 * AppianScriptContext session, because every entry is prepared for the server and the braced list
 * is then prepared for the client.
 */
package com.torneno.core.type.save;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.tree.SaveOperator;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastListOfSave extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) {

        String[] saves = (String[]) value;
        if (saves == null) {
            return null;
        }

        // With no entries, there is nothing to wrap in braces, so no context is needed.
        if (saves.length == 0) {
            return (T) "";
        }

        if (saves.length == 1) {
            return (T) saves[0];
        }

        // The prepare calls below take the expression context, so a plain session cannot be used
        // for two or more entries.
        if (!(session instanceof AppianScriptContext)) {
            throw new IllegalArgumentException("Cannot cast List of Saves to Save from outside expression");
        }

        AppianScriptContext context = (AppianScriptContext) session;

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean init = false;
        for (int i = 0; i < saves.length; i++) {
            // Null and empty entries are skipped, so ["a", null, "b"] gives "{A, B}", where A and
            // B are the server-prepared forms. If every entry is empty, the result is "{}".
            if (saves[i] == null || saves[i].length() <= 0) {
                continue;
            }
            if (init) {
                sb.append(", ");
            } else {
                init = true;
            }
            sb.append(SaveOperator.prepareSaveForServer(context, saves[i]));
        }
        sb.append('}');
        
        return (T) SaveOperator.prepareSaveForClient(context, sb.toString());
    }

}
