/*
 * Builds the list of integers from 0 up to n-1 for a single scalar integer argument. The
 * public-signature base passes in scalar flags and the parameter, op rejects any non-scalar, and
 * the static enumerate does the counting and range check.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Set;

public class Enumerate extends PublicSignature {
    public static final String FN_NAME = "enumerate";

    public Enumerate() {
        super(Type.LIST_OF_INTEGER, new Type[] {Type.INTEGER});
    }

    @Override
    protected void opEmpty(boolean[] scalar, Value[] params, AppianScriptContext context) {
        throw new IllegalArgumentException("Cannot enumerate empty list");
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        for (boolean check: scalar) {
            if (!check) {
                throw new IllegalArgumentException("Cannot enumerate non-scalar");
            }
        }
        int number = (Integer)params[0].getValue();
        return Type.LIST_OF_INTEGER.valueOf(enumerate(number));
    }

    public static Integer[] enumerate(int n) {
        // n=0 passes and yields an empty array, and n=3 yields {0,1,2}; values outside
        // 0..1,000,000 raise an evaluation-limit error.
        if (n < 0 || n > 1000000) {
            throw new ExpressionRuntimeException(ErrorCode.EXPRESSION_EVALUATION_LIMIT_EXCEEDED);
        }
        Integer[] result = new Integer[n];
        for (int i = 0; i < n; i++) {
            result[i] = i;
        }
        return result;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
