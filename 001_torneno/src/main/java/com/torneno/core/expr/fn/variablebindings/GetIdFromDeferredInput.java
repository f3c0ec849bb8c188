/*
 * Returns the Id of a deferred parse tree as an ID reference value; a null argument gives a null
 * ID reference, and any other non-tree type raises InvalidTypeException.
 */
package com.torneno.core.expr.fn.variablebindings;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class GetIdFromDeferredInput extends Function {
    public static final String FN_NAME = "getIdFromDeferredInput";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // The minimum and maximum given to check are both one.
        check(value, 1, 1);

        Value treeValue = value[0];
        if (treeValue.isNull()) {
            return Type.ID_REFERENCE.nullValue();
        }

        Type type = treeValue.getType();
        if (!Type.PARSE_TREE.equals(type)) {
            throw new InvalidTypeException("Invalid Type: Expected Tree but received: " + type);
        }

        Tree evalTree = (Tree) treeValue.getValue();
        // Only the tree's Id is read; the tree itself is not evaluated here.
        return Type.ID_REFERENCE.valueOf(evalTree.getId());
    }
}
