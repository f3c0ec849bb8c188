/*
 * Folds the arguments left to right, starting from the first argument's values: each later
 * argument's values are removed when already present and appended when absent. The running list
 * keeps the first argument's order, and its element type becomes the base type. List arguments are
 * validated against that base type, and the result is a list of that type.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SymmetricDifference extends Function implements Constants {

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 2);

        Type baseType = null;
        Session session = context.getSession();

        // Start with the values of the first argument
        Value temp = value[0].external(session);
        Type tempType = temp.getType();
        List<Value> finalSet;
        // For a list argument, its element type becomes the base type, and duplicates are kept at
        // this stage.
        if (tempType.isListType()) {
            baseType = tempType.typeOf();
            Object array = temp.getValue();
            int length = Array.getLength(array);
            finalSet = new ArrayList<Value>(length);
            for (int j = 0; j < length; j++) {
                Object item = Array.get(array, j);
                finalSet.add(baseType.valueOf(item));
            }
        } else {
            baseType = tempType;
            finalSet = new ArrayList<Value>(1);
            finalSet.add(temp);
        }

        for (int j = 1; j < value.length; j++) {
            temp = value[j].external(session);
            tempType = temp.getType();
            if (tempType.isListType()) {
                Contains.validate(baseType, tempType.typeOf());
                // Snapshot of the running values taken before this argument is applied, so values
                // added from the same argument are not treated as present.
                Set<Value> currentSet = new HashSet<Value>(finalSet);

                Set<Value> valueSet = new HashSet<Value>();
                Object array = temp.getValue();
                int length = Array.getLength(array);
                List<Value> valueList = new ArrayList<Value>(length);
                for (int i = 0; i < length; i++) {
                    Object item = Array.get(array, i);
                    Value v = baseType.valueOf(item);
                    if (!currentSet.contains(v)) {
                        valueList.add(v);
                    }
                    valueSet.add(v);
                }
                // Example: running [1,2] with argument [2,3] removes 2 and appends 3, giving
                // [1,3]; removeAll drops every copy of a shared value.
                finalSet.removeAll(valueSet);
                finalSet.addAll(valueList);
            } else {
                // Remove the value if present, otherwise add it
                Contains.validate(tempType, baseType);
                boolean found = false;
                // Iterates backwards so that remove(i) does not shift elements still to be
                // visited; every equal copy is removed.
                for (int i = finalSet.size() - 1; i >= 0; i--) {
                    Value v = finalSet.get(i);
                    if (v.equals(temp)) {
                        finalSet.remove(i);
                        found = true;
                    }
                }
                if (!found) {
                    finalSet.add(temp);
                }
            }
        }

        // Create the final array
        Object[] finalArray = baseType.newArray(finalSet.size());
        for (int i = 0; i < finalArray.length; i++) {
            finalArray[i] = finalSet.get(i).getValue();
        }

        return baseType.listOf().valueOf(finalArray);
    }
}
