/*
 * Turns its argument into an id-reference value. Id references pass through, context references
 * yield their Id, and anything else, including a context reference holding no object, yields a
 * null id reference.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ReferenceToId extends Function {
    public static final String FN_NAME = "referencetoid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public boolean supportsReferences() {
        return true;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);
        Value possibleReference = value[0];
        if (Type.isType(possibleReference.getType(), Type.ID_REFERENCE)) {
            return possibleReference;
        }
        if (Type.isType(possibleReference.getType(), Type.CONTEXT_REFERENCE)) {
            ContextReference contextReference = (ContextReference) possibleReference.getValue();
            if (contextReference != null) {
                // Only the reference's Id is taken, and the referenced value is never read.
                Id reference = contextReference.getId();
                return Type.ID_REFERENCE.valueOf(reference);
            }
        }
        return Type.ID_REFERENCE.nullValue();
    }
}
