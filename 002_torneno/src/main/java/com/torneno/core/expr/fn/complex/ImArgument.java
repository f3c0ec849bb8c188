/*
 * Returns the argument (angle) of a complex number as a double.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.UniformDoubleFromComplex;

public class ImArgument extends UniformDoubleFromComplex {

	public Double op(com.torneno.core.data.Complex item) {
	  return item.argument();
	}

}
