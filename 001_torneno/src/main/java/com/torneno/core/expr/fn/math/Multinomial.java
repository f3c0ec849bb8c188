/*
 * Condenses a list of numbers into one double using Factorial.factorial, skipping nulls and any
 * item the inherited use test rejects. A scalar gives 1.0 unless it is rejected below.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Function to return multinomial = fact(sum(n))/prod(fact(n))
 */
public class Multinomial extends UniformDoubleCondense {
    public static final String FN_NAME = "multinomial";

    @Override
    public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
		double v = value.doubleValue();
		// !(v >= 0) is true for negatives and also for NaN, so either one raises an error when use
		// accepts it.
		if (!(v >= 0) && use(v)) {
		    throw new FunctionException("Cannot perform multinomial on scalar of less than zero.");
		}
		return Type.DOUBLE.valueOf(1.0);
	}

	@Override
	public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
		double sum = 0.0;
		double den = 0.0;
		Number[] array = (Number[]) value.getValue();
		int length = array.length;
		// init records that no item has been used yet, so the first factorial seeds den instead of
		// being multiplied into 0.0.
		boolean init = true;
		for(int i = 0; i < length; i++) {
		    Number item  = array[i];
		    if (item != null) {
			    double doubleItem = item.doubleValue();
				if (use(doubleItem)) {
				    sum += doubleItem;
				    doubleItem = Factorial.factorial(doubleItem);
				    if (init) {
				    	den = doubleItem;
				    	init = false;
				    }
				    else {
				    	den *= doubleItem;
				    }
			    }
		    }
		}
        // If every item was null or skipped, the result is 1.0.
        if (init) {
            return Type.DOUBLE.valueOf(1.0);
        }
        // Example {2,3}: sum is 5, den is 2!·3! = 12, and the result is 120/12 = 10.
        return Type.DOUBLE.valueOf(Factorial.factorial(sum).doubleValue() / den);
	}

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
