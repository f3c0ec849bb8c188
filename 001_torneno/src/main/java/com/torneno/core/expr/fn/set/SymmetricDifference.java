/*
 * Folds the arguments left to right into one ordered list of Values, starting from the first
 * argument's items. Each later argument toggles its items: every occurrence already in the list is
 * removed, and the ones that were absent are appended. A non-list argument acts as a single item.
 * For example, {1,2,3} then {2,4} gives {1,3,4}, and a following scalar 1 gives {3,4}.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns elements that appear an odd number of times, in order.
 */
public class SymmetricDifference extends PublicFunction {
  public static final String FN_NAME = "symmetricdifference";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 2);
    Type baseType = null;

    Session session = asc.getSession();

    List<Value> list;
    Value firstValue = value[0].external(session);
    Type firstType = firstValue.getType();
    if (firstType.isListType()) {
      baseType = firstType.typeOf();
      int length = firstValue.getLength();
      list = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        Object item = firstValue.getElementAt(i);
        list.add(baseType.valueOf(item));
      }
    } else {
      // Single item
      baseType = firstType;
      list = new ArrayList<>(1);
      list.add(firstValue);
    }

    for (int i = 1; i < value.length; i++) {
      Value listValue = value[i].external(session);
      Type listType = listValue.getType();
      if (listType.isListType()) {
        // Add to the end any elements of the list not already present.
        // Remove any elements that are present.
        Contains.validate(baseType, listType.typeOf());

        // Snapshot taken before this argument changes the list, so presence is judged against the
        // list as it stood.
        Set<Value> currentSet = new HashSet<>(list);
        Set<Value> newSet = new HashSet<>();
        int length = listValue.getLength();
        List<Value> newList = new ArrayList<>(length);
        for (int j = 0; j < length; j++) {
          Object item = listValue.getElementAt(j);
          Value itemValue = baseType.valueOf(item);
          if (!currentSet.contains(itemValue)) {
            newList.add(itemValue);
          }
          // Every item goes into newSet whether found or not; removeAll then drops the present
          // ones, and the appended items are added afterwards so that removal cannot touch them.
          newSet.add(itemValue);
        }

        list.removeAll(newSet);
        list.addAll(newList);
      } else {
        // It's possible to have single values as operands
        Contains.validate(listType, baseType);
        // Remove the single value if present. Otherwise, add to the end.
        int length = list.size();
        boolean removed = false;
        // Walking backwards keeps the indexes of unvisited entries stable as matches are removed;
        // every equal occurrence is dropped.
        for (int j = length - 1; j >= 0; j--) {
          if (list.get(j).equals(listValue)) {
            list.remove(j);
            removed = true;
          }
        }
        if (!removed) {
          list.add(listValue);
        }
      }
    }

    int resultSize = list.size();
    // If everything cancels, this is a zero-length array and the result is an empty list of the
    // base type.
    Object[] resultArray = baseType.newArray(resultSize);
    for (int i = 0; i < resultSize; i++) {
      resultArray[i] = list.get(i).getValue();
    }

    return baseType.listOf().valueOf(resultArray);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
