package com.torneno.core.expr.fn.logical;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformBooleanCondense;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Implements the Nand function for both scalar and list values.
 */
public class Nand extends UniformBooleanCondense implements Constants {

    /**
     * Implements Nand for scalar values: true for zero, false otherwise.
     */
    @Override
    public Value evalScalar(Value v, AppianScriptContext scriptContext) {
        return Type.BOOLEAN.valueOf((v.intValue() == 0) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }

    /**
     * Implements the Nand logic for lists.
     * Not(AND(v[0],v[1],... v[n])), but any null values are ignored.
     * Returns True if all values are null.
     */
    @Override
    public Value evalList(Value v, AppianScriptContext scriptContext) throws ScriptException {
        // init makes the first non-null item seed the result; if every item is null, result stays
        // false and the negation returns true.
        boolean result = false;
        boolean init = true;

        Integer[] array = (Integer[]) v.getValue();
        int length = array.length;

        for (int i = 0; i < length; i++) {
            Integer item = array[i];
            if (item != null) {
                boolean boolItem = item != 0;
                if (init) {
                    result = boolItem;
                    init = false;
                } else {
                    result = result & boolItem;
                }
            }
        }

        // For example, {1, null, 0} ANDs to false and returns true, while {1, 1} returns false.
        result = !result;

        return Type.BOOLEAN.valueOf((result) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    }
}
