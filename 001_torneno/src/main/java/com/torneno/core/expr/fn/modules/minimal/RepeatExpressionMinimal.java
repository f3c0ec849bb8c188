/*
 * Evaluates the repeat function, building a list that holds one scalar value a given number of
 * times.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

/**
 * Takes a value and repeats it a given number of times in a list.
 *
 */
public class RepeatExpressionMinimal extends PublicFunction {
	public static final String FN_NAME = "repeat";
	private static final int MAX_REPEATS_DEFAULT = 50000;
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
		// The count arrives first and the value second, so value[0] is the repeat count and
		// value[1] the item to repeat.
		Value input = value[1];
		Value timesVal = value[0];

		// A missing input is treated as a null value
		if (input == null) {
			input = Type.NULL.nullValue();
		}
		Type datatype = input.getType();

		// Only scalar values can be repeated; a list input is rejected before the count is even
		// read.
		if (datatype.isListType()) {
			throw new UnsupportedOperationException("Cannot repeat list type");
		}

		// The count is cast to integer storage using the session before the range checks; valid
		// counts run from 0 to 50000 inclusive, and 0 yields an empty list.
		int times = Type.INTEGER.castStorage(timesVal, context.getSession()).intValue();

		if (times < 0) {
			throw new FunctionException("Cannot repeat " + times + " times, as the repeat value must not be negative.");
		}
		if (times > MAX_REPEATS_DEFAULT) {
			throw new FunctionException("Cannot repeat " + times + " times, as it exceeds maximum repeat value " + MAX_REPEATS_DEFAULT + ". This may be configured as a custom property.");
		}

		// The component type is the stored value's runtime class, or Object when that value is
		// null, so a null input with count 3 gives an Object array of three nulls wrapped by the
		// null type's list type.
		Object array = Array.newInstance(input.getValue() == null ? Object.class : input.getValue().getClass(), times);

		for (int i = 0; i < times; i++) {
			Array.set(array, i, input.getValue());
		}

		return datatype.listOf().valueOf(array);
	}
}
