package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import java.lang.reflect.Array;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Prototype for functions that take in a uniform list of doubles and return a
 * uniform list of doubles (i.e. FLOOR(LIST_OF_DOUBLE)). This class provides
 * all the boilerplate necessary for creating functions that take in a variable
 * number of arguments of the same type (double or decimal).
 */
public abstract class UniformDoubleOrBigDecimal extends DynamicUniformFunction implements Constants
{
	private static final long serialVersionUID = 1L;

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException
	{
		// Only a condensed type of decimal or list of decimal keeps the decimal path; every other
		// type, mixed ones included, is handled as double.
		Type condensedType = Type.condenseType(getTypeArray(value));

		UniformFunctionParameters args;
		if (!Type.BIG_DECIMAL.equals(condensedType) && !Type.LIST_OF_BIG_DECIMAL.equals(condensedType))
		{
			args = new UniformFunctionParameters(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.LIST_OF_DOUBLE, null);
		}
		else
		{
			args = new UniformFunctionParameters(true, Type.BIG_DECIMAL, Type.LIST_OF_BIG_DECIMAL, Type.BIG_DECIMAL, Type.LIST_OF_BIG_DECIMAL, null);
		}

		return eval1(evalPath, value, context, args);
	}

	@Override
	public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException
	{
		return args.getReturnType().valueOf(op((Number)value.getValue()));
	}

	@Override
	public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException
	{
		// Null elements stay null unless the parameters supply a replacement value, so op is never
		// called with null.
		Number[] array = (Number[])value.getValue();
		int length = Array.getLength(array);
		Number[] result = new Number[length];
		for (int i = 0; i < length; i++)
		{
			Number item = (Number)Array.get(array, i);
			if (item != null)
			{
				Array.set(result, i, op(item));
			}
			else if (args.getReturnValueForNullArguments() != null) // probably no point to this behavior, but ok
			{
				Array.set(result, i, args.getReturnValueForNullArguments());
			}
		}
		// The result list keeps the input length and positions.
		return args.getReturnListType().valueOf(result);
	}

	/**
	 * Default returns the element unchanged; subclasses override it to transform each element.
	 */
	public Number op(Number item)
	{
		return item;
	}

	@Override
	protected boolean supportsVariants()
	{
		return false;
	}
}
