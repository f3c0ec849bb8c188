package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Logarithm function
 */
public class Log extends Signature {

	/**
	 * Creates a new <code>Log</code>
	 */
	public Log() {
		super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
		setDefaultParameters(null, Type.DOUBLE.valueOf(Double.valueOf(10.0)));
	}

	@Override
	protected Value op(boolean[] scalar, Value[] params) {
		Double number = (Double) params[0].getValue();
		Double base = (Double) params[1].getValue();

		return Type.DOUBLE.valueOf(log(number, base));
	}

	/**
	 * Determines the logarithm of number with base number base
	 * 
	 * @param number a <code>Double</code>
	 * @param base a <code>Double</code>
	 * @return the logarithm of <code>number</code> with base <code>base</code>
	 */
	public static Double log(Double number, Double base) {
		if (number == null || base == null) {
			return null;
		}
		return Double.valueOf(Math.log(number.doubleValue()) / Math.log(base.doubleValue()));
	}
}
