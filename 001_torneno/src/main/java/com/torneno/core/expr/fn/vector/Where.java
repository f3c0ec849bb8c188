/*
 * Implements where. The first argument is cast to a list of booleans, and the function returns the
 * 1-based positions of its true entries. When there are no true entries, or the cast gives no
 * array, it returns the optional second argument cast to a list of integers, or an empty integer
 * list if there is none.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Where extends PublicFunction  {
    public static final String FN_NAME = "where";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 2);
        Value source = value[0];

        // Allow default param
        Value<Integer[]> defaultReturn = null;
        if( value.length == 2 ) {
            defaultReturn = Type.LIST_OF_INTEGER.cast(value[1], context.getSession() );
        } else {
            defaultReturn = Type.LIST_OF_INTEGER.valueOf( new Integer[] {} );
        }

        // The boolean list is stored as Integer[]. An entry counts as true only when it is
        // non-null, non-zero and not Integer.MIN_VALUE.
        Value boolSource = Type.LIST_OF_BOOLEAN.cast(source, context.getSession());
        Integer[] bool = (Integer[])boolSource.getValue();
        if (bool == null) {
            return defaultReturn;
        }
        int sum = 0;
        int i = 0;
        for(Integer item : bool){
            if (item != null && item != Integer.MIN_VALUE && item != 0) {
                sum += 1;
            }
        }
        // The first pass counts the true entries so that the result array can be sized exactly;
        // the second pass fills it.
        Integer[] result = new Integer[sum];
        int index = 0;
        for(Integer item : bool){
            if (item != null && item != Integer.MIN_VALUE && item != 0) {
                result[index] = i + 1;
                index += 1;
            }
            i ++ ;
        }
        // For {true, false, true} the result is {1, 3}. For {false, false} the default is
        // returned.
        return result.length > 0 ? Type.LIST_OF_INTEGER.valueOf(result) : defaultReturn;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
