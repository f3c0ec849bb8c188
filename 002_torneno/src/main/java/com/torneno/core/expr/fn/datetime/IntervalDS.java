/*
 * Builds a day-second interval from hour, minute and second counts, stored as a fraction of one
 * day. op sums the parts in milliseconds and divides by TIME_CONVERSION; the eval override hands
 * evaluation straight to the superclass.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/*
 * Initializes the Interval in day-seconds
 */
public class IntervalDS extends Signature {

    public static final double TIME_CONVERSION = 1000.0 * 60.0 * 60.0 * 24; // 86400000.0

    public IntervalDS() {
        super(Type.INTERVAL_D_S, new Type[] { Type.INTEGER, Type.INTEGER, Type.INTEGER });
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        Value particularValue = super.eval(evalPath, value, context);
        return particularValue;
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer hour = (Integer) params[0].getValue();
        Integer minute = (Integer) params[1].getValue();
        Integer second = (Integer) params[2].getValue();

        if ((hour != null) && (minute != null) && (second != null)) {
            // Example: 1, 30 and 0 give 5400000 ms, and 5400000 / 86400000 = 0.0625 of a day.
            int time = hour.intValue() * 3600000 + minute.intValue() * 60000 + second.intValue() * 1000;
            return Type.INTERVAL_D_S.valueOf(Double.valueOf(time / TIME_CONVERSION));
        } else {
            // Any null part yields a zero interval rather than a null.
            return Type.INTERVAL_D_S.valueOf(Double.valueOf(0.0));
        }
    }
}
