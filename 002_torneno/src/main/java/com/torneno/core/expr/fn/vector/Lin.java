/*
 * Produces a boolean mask with one entry per item of the first argument, true where that item
 * equals some item of the second argument. lin fills a HashSet from the second argument's items
 * and then tests each item of the first against it. eval wraps the result as a list of Boolean,
 * and MaskContains reuses lin with the arguments swapped.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Lin extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 2);
    return Type.LIST_OF_BOOLEAN.valueOf(lin(in[0], in[1]));
  }

  public static final Integer[] lin(Value elements, Value listToExamine) {
    // The list to examine is placed first so that the set is complete before any item is tested.
    final Value[] value = { listToExamine, elements };
    final Set<Value> set = new HashSet<Value>();
    final List<Integer> result = new AList<Integer>();

    for (int i = 0; i < value.length; i++) {
      final Value listValue = value[i];
      final Object list = listValue.getValue();
      // A null list is skipped, so a null first argument gives an empty result and a null second
      // argument gives all false.
      if (list != null) {
        final int length = Array.getLength(list);
        final Type listType = listValue.getType();
        try {
          final Type typeOf = listValue.getType().typeOf();
          for (int j = 0; j < length; j++) {
            final Object item = Array.get(list, j);
            // Items from both lists are rewrapped as Values of their component type, so set
            // membership relies on Value's equals and hashCode.
            final Value itemValue = typeOf.valueOf(item);
            if (i == 0) {
              set.add(itemValue);
            }
            else {
              if (set.contains(itemValue)) {
                result.add(BOOLEAN_TRUE);
              }
              else {
                result.add(BOOLEAN_FALSE);
              }
            }
          }
        }
        catch (InvalidTypeException e) {
          throw new FunctionException("Could not obtain type of " + listType + ": " + e.getMessage(), e);
        }
      }
    }

    return result.toArray(new Integer[result.size()]);
  }

}
