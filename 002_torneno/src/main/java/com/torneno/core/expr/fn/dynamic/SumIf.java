/*
 * Adds up the values that satisfy a criteria string. The first argument can be a list, whose
 * elements are each tested, or a single value, which is tested on its own. The second argument's
 * text builds the Criteria, and the total is always returned as a double.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Criteria;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * The <code>sumif</code> function.
 */
public class SumIf extends Function implements Constants
{
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
		// Requires exactly two arguments.
		nullCheck(value, 2, 2);
		Criteria criteria = new Criteria(value[1].toString(context.getSession()));
		Value data = value[0];
		Type type = data.getType();
		double sum = 0;
		try {
			// For a list, each element is wrapped in the list's item type before it is tested.
			// With {1,5,10}, if the criteria accepts 5 and 10, the sum is 15.0; an empty list or
			// no matches gives 0.0.
			if (type.isListType()) {
				Object array = data.getValue();
				Type typeOf = type.typeOf();
				int length = Array.getLength(array);
				for (int i = 0;i < length; i++) {
					Value compare = typeOf.valueOf(Array.get(array, i));
					if (criteria.eval(compare, context)) sum += compare.doubleValue();
				}
			}
			else {
				if (criteria.eval(data, context)) sum += data.doubleValue();
			}
		} catch (InvalidTypeException e) {
			throw new FunctionException("Invalid type: " + e.getMessage(), e);
		}
		return Type.DOUBLE.valueOf(sum);
	}
}
