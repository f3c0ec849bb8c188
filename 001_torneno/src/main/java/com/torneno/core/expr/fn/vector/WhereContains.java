/*
 * Implements wherecontains. Both arguments are externalized and wrapped into lists if they are
 * scalars. Contains.validate checks that the two types are compatible. The function then returns
 * the 1-based indices whose entry in the Lin.lin result is set.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.set.Contains;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WhereContains extends PublicFunction  {
    public static final String FN_NAME = "wherecontains";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2, 2);

        Value externalizedList = ensureList(value[0].external(context.getSession()));
        Value externalizedElements = ensureList(value[1].external(context.getSession()));

        // Type validation runs before Lin.lin, so incompatible arguments fail before any matching.
        Contains.validate(externalizedList.getType(), externalizedElements.getType());

        Integer[] lin = Lin.lin(externalizedElements, externalizedList);
        List<Integer> list = new ArrayList<Integer>();
        int length = lin.length;
        for (int i = 0; i < length; i++) {
            // An entry is kept when it is non-null, non-zero and not Integer.MIN_VALUE. For
            // example, [0, 3, null] gives {2}.
            if (lin[i] != null && lin[i] != 0 && lin[i] != Integer.MIN_VALUE) {
                list.add(i+1);
            }
        }
        return Type.LIST_OF_INTEGER.valueOf(list.toArray(new Integer[list.size()]));
    }

    private Value ensureList(Value v) {
        Type type = v.getType();
        if (type.isListType()) {
            return v;
        }
        // Number, Double, etc
        Object[] array = type.newArray(1);
        array[0] = v.getValue();
        Type listType = type.listOf();
        // When the type has no list form, the value is returned unwrapped.
        return listType == null ? v : listType.valueOf(array);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
