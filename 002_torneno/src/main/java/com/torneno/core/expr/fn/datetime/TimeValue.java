/*
 * Acts as an identity function over times and lists of times, and also serves as a unit. Called
 * with no arguments, eval returns unitValue, a one-millisecond day-second interval, and analyze
 * reports that same value as the structure. With arguments, both defer to the superclass.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

/*
 * Returns the given time unchanged, or the millisecond interval unit when called without arguments
 */
public class TimeValue extends UniformFunction<Integer, Integer> implements Constants {

    // Time unit conversion values
    public static final double UNIT_SECOND = 1.1574074074074073e-05;
    /**
     * Day-second units are fractions of one day, so UNIT_HOUR is one twenty-fourth of UNIT_DAY;
     * the month and year units count whole months instead.
     */
    public static final double UNIT_MILLISECOND = 1.1574074074074074e-08;
    public static final double UNIT_MINUTE = 0.0006944444444444444;
    public static final double UNIT_HOUR = 0.041666666666666664;
    public static final double UNIT_DAY = 1;
    public static final double UNIT_WEEK = UNIT_DAY * 7;
    public static final int UNIT_MONTH = 1;
    public static final int UNIT_YEAR = UNIT_MONTH * 12;

    /**
     * Half of one second in milliseconds; adding it before a floor division rounds to the nearest
     * second.
     */
    protected static final int HALF_SECOND_ROUNDING = 500;

    protected Value unitValue = Type.INTERVAL_D_S.valueOf(Double.valueOf(UNIT_MILLISECOND));

    public TimeValue() {
        super(true, Type.TIME, Type.LIST_OF_TIME, Type.TIME, Type.LIST_OF_TIME);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // A null or empty argument array is treated as the no-argument call.
        if (value == null || value.length == 0) {
            return unitValue;
        }
        return super.eval(evalPath, value, context);
    }

    @Override
    public Integer op(Integer time) {
        return time;
    }

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
        if (body.length == 0) {
            return new StructureValue(unitValue);
        } else {
            return super.analyze(bindings, keywords, body);
        }
    }

}
