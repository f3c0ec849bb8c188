/*
 * Computes list membership for the lin function and for maskcontains. lin first puts every item of
 * the list to examine into a hash set, as values of the element type. It then gives one
 * boolean-as-integer per item of the elements list, telling whether that item is in the set. The
 * result has the same length and order as the elements list, and a null list counts as having no
 * items.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Lin extends PublicFunction {
  public static final String FN_NAME = "lin";

  public Lin() {}

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);
    return Type.LIST_OF_BOOLEAN.valueOf(lin(value[0], value[1]));
  }

  public final static Integer[] lin(Value elements, Value listToExamine) {
    // The order matters: the loop below fills the set on pass 0 and tests items on pass 1, so
    // listToExamine has to come first.
    Value[] value = {listToExamine, elements};
    Set<Value> set = new HashSet<Value>();
    List<Integer> result = new ArrayList<Integer>();

    for (int i = 0; i < value.length; i++) {
      Value listValue = value[i];
      Object list = listValue.getValue();
      // If the list to examine is null, the set stays empty and every element gets the false
      // constant. If elements is null, the result is empty.
      if (list == null) continue;
      int length = listValue.getLength();
      Type listType = listValue.getType();
      try {
        Type typeOf = listValue.getType().typeOf();

        for (int j = 0; j < length; j++) {
          Object item = listValue.getElementAt(j);
          Value itemValue = typeOf.valueOf(item);
          // Membership relies on Value equals and hashCode, and duplicates fold together in the
          // set.
          if (i == 0) set.add(itemValue);
          else {
            if (set.contains(itemValue)) result.add(Constants.BOOLEAN_TRUE);
            else
              result.add(Constants.BOOLEAN_FALSE);
          }
        }

      } catch (InvalidTypeException e) {
        throw new FunctionException("Could not obtain type of " + listType + ": " + e.getMessage(), e);
      }
    }
    return result.toArray(new Integer[result.size()]);
  }

}
