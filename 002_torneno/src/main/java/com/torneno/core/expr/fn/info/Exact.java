package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

/**
 * Boolean test for equality. This function is a bit more strict than a plain
 * equality test as it tests datatype as well as value.
 */

public class Exact extends Function implements Constants {

    /**
     * When true, nullCheck lets null arguments through. The flag is a mutable static, so changing
     * it affects every Exact call.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="MS_SHOULD_BE_FINAL",justification="Functionality is fine. Flag used for tests only.")
    public static boolean BACKWARD_BUG_COMPATIBLE = true;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        if (BACKWARD_BUG_COMPATIBLE) {
            // :HACK: allows null to be presented to exact as a value
            nullCheck(value, 2);
        }
        else {
            check(value, 2);
        }

        try {
            // Values are compared in external form, and every argument must equal the first.
            Value base = value[0].external(context.getSession());
            for (int i = 1, length = value.length; i < length; i++) {
                Value compare = value[i].external(context.getSession());
                if (!base.equals(compare)) {
                    return (Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
                }
            }
            return (Type.BOOLEAN.valueOf(BOOLEAN_TRUE));
        }
        catch (Exception e) {
            // Any failure in conversion or comparison yields false rather than an error.
            return (Type.BOOLEAN.valueOf(BOOLEAN_FALSE));
        }
    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
        // Always reports a boolean, matching every path in eval.
        return new StructureType(Type.BOOLEAN);
    }
}
