/*
 * Each call reads System.currentTimeMillis afresh and converts it with Cast.toKTimestamp into the
 * engine's timestamp double, ignoring the context's clock and session; analyze reports TIMESTAMP
 * as the result type.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;
import com.torneno.core.type.Cast;

/**
 * Returns the current timestamp read from the system clock, without a timezone.
 */
public class NowAppianInternal extends Function implements ImpureFunction {
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 0);
        // Because the clock is read directly, two calls within one evaluation can return different
        // values.
        return Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(System.currentTimeMillis())));
    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
        return new StructureType(Type.TIMESTAMP);
    }



}
