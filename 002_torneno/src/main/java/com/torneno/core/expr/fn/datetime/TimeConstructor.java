package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/*
 * Constructs a Time from hour, minute, second and millisecond
 */
public class TimeConstructor extends Signature implements Constants {
    public TimeConstructor() {
        super(Type.TIME, new Type[] { Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER });
        // all params default to 0
        setDefaultParameters(Type.INTEGER.valueOf(Integer.valueOf(0)), Type.INTEGER.valueOf(Integer.valueOf(0)),
                Type.INTEGER.valueOf(Integer.valueOf(0)), Type.INTEGER.valueOf(Integer.valueOf(0)));
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        if (value == null || value.length == 0) {
            // constructor needs at least one param to be called
            throw new IllegalArgumentException("Cannot construct empty time");
        }
        return super.eval(evalPath, value, context);
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        Integer hour = (Integer) params[0].getValue();
        Integer minute = (Integer) params[1].getValue();
        Integer second = (Integer) params[2].getValue();
        Integer milli = (Integer) params[3].getValue();

        // Record the nulls before they are replaced with 0, since afterwards they cannot be told
        // apart.
        boolean atLeastOneNull = hour == null || minute == null || second == null || milli == null;

        // we convert nulls to 0 to evaluate them
        hour = hour == null ? 0 : hour;
        minute = minute == null ? 0 : minute;
        second = second == null ? 0 : second;
        milli = milli == null ? 0 : milli;

        Integer time = time(hour.intValue(), minute.intValue(), second.intValue(), milli.intValue(), atLeastOneNull);

        return Type.TIME.valueOf(time);
    }

    private static Integer time(int hour, int minute, int second, int milliseconds, boolean atLeastOneNull) {
        // Int milliseconds, e.g. 1 h 30 m gives 5400000.
        int time = hour * 3600000 + minute * 60000 + second * 1000 + milliseconds;
        // Wraps to within one day, e.g. 25 hours gives 1 hour.
        time %= 86400000;
        if (time < 0) {
            // we got a negative time (like -1 hours) so we 'rotate back into the positive'
            time += 86400000;
        }
        // Only exact midnight becomes null; a nonzero time with a null part, e.g. null hour and
        // minute 5, is still returned.
        if (time == 0 && atLeastOneNull) {
            // midnight built from null inputs is treated as null
            return null;
        }
        return time;
    }

    /**
     * Public form, which never returns null because no input counts as null.
     */
    public static Integer time(int hour, int minute, int second, int milliseconds) {
        return time(hour, minute, second, milliseconds, false);
    }
}
