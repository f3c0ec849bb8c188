/*
 * Returns the current timestamp together with the session's time zone. The instant comes from the
 * evaluation context rather than the system clock, and analyze reports the TIMESTAMP_WITH_TZ
 * result type without evaluating anything.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Structure;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.structure.StructureType;

/*
 * Returns the current date and time
 */
public class Now extends Function implements ImpureFunction {

    private static final boolean SIMPLE_TYPE = false;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 0);
        Double now = context.getCurrentTimestamp();

        // The time zone is read from the context's session on each call, so the same instant can
        // carry different zones in different sessions.
        return Type.TIMESTAMP_WITH_TZ.valueOf(new TimestampWithTimezone(now.doubleValue(), context.getSession().getTimeZone()));
    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
        return new StructureType(Type.TIMESTAMP_WITH_TZ);

    }

}
