/*
 * Returns one-based positions from the Lin.lin result of matching the second parameter's values
 * against the first. Both parameters are first converted to external form, and single values are
 * wrapped into one-element lists.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.set.Contains;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;
import java.util.List;

public class WhereContains extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 2, 2);

    Value source = ensureList(parms[0].external(context.getSession()));
    Value find = ensureList(parms[1].external(context.getSession()));

    // Contains.validate checks type compatibility before matching. Lin.lin then receives find
    // first and source second.
    Contains.validate(source.getType(), find.getType());
    Integer[] lin = Lin.lin(find, source);

    List<Integer> list = new AList<>();

    for (int i = 0, len = lin.length; i < len; i++) {
      if (lin[i] != null && lin[i] != 0 && lin[i] != Integer.MIN_VALUE) {
        // Add +1 for one-based index
        list.add(i + 1);
      }
    }
    return Type.LIST_OF_INTEGER.valueOf(list.toArray(new Integer[list.size()]));
  }
  
  /**
   * A list value is returned as is. Otherwise its value goes into a one-element array of its type;
   * if the type has no list form, the original value comes back and the array is discarded.
   */
  private Value ensureList(Value v) {
    Type type = v.getType();
    if (type.isListType()) {
      return v;
    } 
    Object array = type.newArray(1);
    Array.set(array, 0, v.getValue());
    Type listType = type.listOf();
    if (listType == null) {
      // No list type available; return the value unchanged
      return v;
    }
    return listType.valueOf(array);
  }
}
