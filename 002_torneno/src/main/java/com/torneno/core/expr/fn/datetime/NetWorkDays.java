/*
 * Counts work days between two integer dates, including both ends, with an optional list of
 * holiday dates. eval first supplies an empty date list when the third argument is absent or null.
 * op maps null dates to the integer null marker and returns null when either end is that marker.
 * networkdays then walks every day in the range and counts those WorkDay.isworkday accepts.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Return number of work days between two dates
 */
public class NetWorkDays extends Signature {
    public NetWorkDays() {
        super(Type.INTEGER, new Type[] { Type.DATE, Type.DATE, Type.LIST_OF_DATE }, new boolean[] { false, false, true });
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        Value[] newValue;

        // a missing or null holiday list is replaced by an empty one
        if (value.length == 2 || value[2] == null || value[2].isNull()) {
            newValue = new Value[3];
            newValue[0] = value[0];
            newValue[1] = value[1];
            newValue[2] = Type.LIST_OF_DATE.valueOf((Integer[]) Type.LIST_OF_DATE.emptyOf());
        } else {
            newValue = value;
        }

        return super.eval(evalPath, newValue, context);
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
        Integer[] startDate = new Integer[1];
        startDate[0] = (Integer) params[0].getValue();
        Integer[] endDate = new Integer[1];
        endDate[0] = (Integer) params[1].getValue();
        if (startDate[0] == null) {
            startDate[0] = Constants.INTEGER_NULL_OBJECT;
        }
        if (endDate[0] == null) {
            endDate[0] = Constants.INTEGER_NULL_OBJECT;
        }
        if (startDate[0] == Constants.INTEGER_NULL || endDate[0] == Constants.INTEGER_NULL) {
            return Type.INTEGER.valueOf(null);
        }

        Integer[] holidays = (Integer[]) params[2].getValue();
        if (holidays == null) {
            holidays = new Integer[0];
        }
        // Null entries are replaced in place by Constants.INTEGER_NULL_OBJECT, so every holiday
        // element passed on is non-null.
        for (int i = 0; i < holidays.length; i++) {
            if (holidays[i] == null) {
                holidays[i] = Constants.INTEGER_NULL_OBJECT;
            }
        }

        return Type.INTEGER.valueOf(networkdays(startDate[0], endDate[0], holidays));
    }

    public static Integer networkdays(int startDate, int endDate, Integer[] holidays) {
        boolean negative = false;

        // A reversed range is swapped and counted normally, then the count is negated; e.g. start
        // 12, end 10 counts days 10 to 12 and returns minus that count.
        if (endDate < startDate) {
            negative = true;
            int temp = startDate;
            startDate = endDate;
            endDate = temp;
        }

        // The plus one makes the range inclusive: start 10, end 12 checks 3 days. Ranges over
        // 1000000 days are rejected before any looping.
        int difference = Math.abs(1 + endDate - startDate);
        if (difference > 1000000) {
            throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
        }

        int count = 0;
        for (int i = 0; i < difference; i++) {
            if (WorkDay.isworkday(startDate + i, holidays)) {
                ++count;
            }
        }
        if (negative) {
            count = -count;
        }
        return count;
    }

}
