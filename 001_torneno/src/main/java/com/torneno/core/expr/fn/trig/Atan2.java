/*
 * Two-argument arctangent over doubles. The first argument is taken as x and the second as y, and
 * both are passed to Math.atan2 in the order (y, x). The result is the angle of the point (x, y),
 * in [-π, π].
 */
package com.torneno.core.expr.fn.trig;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class Atan2 extends PublicSignature {
	public static final String FN_NAME = "atan2";

	public Atan2() {
		super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
	}

	@Override
	protected Value op(boolean[] scalar, Value[] params) {
		Double x = (Double) params[0].getValue();
		Double y = (Double) params[1].getValue();
		return Type.DOUBLE.valueOf(atan2(x, y));
	}

	public static Double atan2(Double x, Double y) {
		// A null in either argument gives a null result instead of an exception. For example,
		// atan2(0.0, 1.0) calls Math.atan2(1.0, 0.0), which gives π/2.
		if (x != null && y != null) {
			return Math.atan2(y, x);
		}
		return null;
	}

	@Override
	public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
		return new StructureTypes(Type.DOUBLE, Type.LIST_OF_DOUBLE);
	}
}
