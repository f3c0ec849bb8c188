package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import com.torneno.core.expr.exceptions.ScriptException;

public abstract class UniformDoubleOrBigDecimalCondense extends DynamicUniformFunction implements Constants
{
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException
	{
		Type condensedType = Type.condenseType(getTypeArray(value));

		UniformFunctionParameters args;
		if (!Type.BIG_DECIMAL.equals(condensedType) && !Type.LIST_OF_BIG_DECIMAL.equals(condensedType))
		{
			// Here the last type is scalar where UniformDoubleOrBigDecimal passes a list type.
			args = new UniformFunctionParameters(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.DOUBLE, null);
		}
		else
		{
			args = new UniformFunctionParameters(true, Type.BIG_DECIMAL, Type.LIST_OF_BIG_DECIMAL, Type.BIG_DECIMAL, Type.BIG_DECIMAL, null);
		}

		return eval1(evalPath, value, context, args);
	}

	@Override
	public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException
	{
		// A BigRational is handled as decimal; any other storage is cast to double.
		if (value.getValue() instanceof BigRational)
		{
			final BigRational internalValue = Type.BIG_DECIMAL.castStorage(value, context.getSession());
			// A value that cannot be cast yields zero of the same type rather than null.
			if (internalValue == null)
			{
				return Type.BIG_DECIMAL.valueOf(BigRational.valueOf(0));
			}

			final BigRational v = (BigRational)internalValue;
			// The original value is returned when usable, otherwise decimal zero.
			return use(v) ? value : Type.BIG_DECIMAL.valueOf(BigRational.valueOf(0));
		}
		else
		{
			final Double internalValue = Type.DOUBLE.castStorage(value, context.getSession());
			if (internalValue == null)
			{
				return Type.DOUBLE.valueOf(0d);
			}

			final double v = (double)internalValue;
			return use(v) ? value : Type.DOUBLE.valueOf(0d);
		}
	}

	/**
	 * NaN is rejected for any number, but infinity only for Double: a BigRational too large for a
	 * double converts to infinity and is still kept.
	 */
	protected static boolean use(Number v)
	{
		Double d = v.doubleValue();
		if (Double.isNaN((double) d))
		{
			return false;
		}
		else if (v instanceof Double)
		{
			if (Double.isInfinite((double) d))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Return an addition statement. Assumes that the Numbers are the same type.
	 */
	protected static Number addition(Number a, Number b)
	{
		// The type of a picks the branch; b must then be a BigRational too, or the cast fails.
		if (a instanceof BigRational)
		{
			return ((BigRational) a).add((BigRational) b);
		}
		return a.doubleValue() + b.doubleValue();
	}

	/**
	 * Return subtraction statement. Assumes that the Numbers are the same type.
	 */
	protected static Number subtraction(Number a, Number b)
	{
		if (a instanceof BigRational)
		{
			return ((BigRational) a).subtract((BigRational) b);
		}
		return a.doubleValue() - b.doubleValue();
	}

	/**
	 * Return division statement. Assumes that the Numbers are the same type.
	 */
	protected static Number division(Number a, int b)
	{
		if (a instanceof BigRational)
		{
			return ((BigRational) a).divide(BigRational.valueOf(b));
		}
		return a.doubleValue() / b;
	}

	/**
	 * Return multiply statement. Assumes that the Numbers are the same type.
	 */
	protected static Number multiply(Number a, Number b)
	{
		if (a instanceof BigRational)
		{
			return ((BigRational) a).multiply((BigRational) b);
		}
		return a.doubleValue() * b.doubleValue();
	}

	/**
	 * Return exponent statement. Assumes that the Numbers are the same type.
	 */
	protected static Number pow(Number a, int b)
	{
		if (a instanceof BigRational)
		{
			return ((BigRational) a).pow(b);
		}
		return Math.pow(a.doubleValue(), b);
	}

	/**
	 * Compares a with b. Assumes that the a is a number and b is an integer
	 */
	protected static int compare(Number a, int b)
	{
		if (a instanceof BigRational)
		{
			return ((BigRational) a).compareTo(new BigRational(b));
		}

		Double da = a.doubleValue();
		// Double.compareTo orders -0.0 below 0.0 and NaN above everything, so compare(-0.0, 0)
		// returns -1.
		return da.compareTo(new Double(b));
	}

	@Override
	protected boolean supportsVariants()
	{
		return false;
	}

}
