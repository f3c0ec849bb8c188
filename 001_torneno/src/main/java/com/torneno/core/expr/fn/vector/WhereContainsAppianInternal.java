/*
 * Finds the 1-based positions of the items in a list argument that equal a search value, removing
 * every Variant wrapper on both sides before comparing. eval requires exactly two arguments and
 * resolves both with external. It returns the NULL type's null value when the second argument is
 * null or not a list. A list search value matches an item when any one of its elements equals that
 * item. A scalar search value is compared directly, with element-wise comparison when both sides
 * are arrays.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class WhereContainsAppianInternal extends PublicFunction {

  public static final String FN_NAME = "whereContains_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
    Value val = value[0].external(context);
    Value array = value[1].external(context);
    // Absent, null or non-list arrays end evaluation before any cast to Object[] is attempted.
    if(array == null || array.isNull() || !array.getType().isListType()) {
      return Type.NULL.nullValue();
    }
    Type arrayType = array.getType();
    Type arrayItemsType = arrayType.typeOf();

    Object[] arrayList = (Object[])array.getValue();
    // valueList stays null for a non-list search value, and that choice selects the scalar branch
    // inside the loop.
    Object[] valueList = null;
    if (val.getType().isListType()) {
      valueList = (Object[])val.getValue();
    }
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < arrayList.length; i++) {
      Object arrayItem = unwrapVariant(arrayList[i]);
      // Compare each value against each item in the array
      if (valueList != null) {
        for (int j = 0; j < valueList.length; j++) {
          Object valueItem = unwrapVariant(valueList[j]);
          if (Objects.equals(valueItem, arrayItem)) {
            // The break records each position once, even if several search elements match it; e.g.
            // searching {2,5} in {5,2,2} gives {1,2,3}.
            indices.add(i + 1);
            break;
          }
        }
      } else {
        // The search value is non-list type and just do the comparisons
        if (val.isNull()) {
          // A null search value matches items that the list's item type turns into a null value,
          // not only raw Java nulls.
          if (arrayItemsType.valueOf(arrayList[i]).isNull()) {
            indices.add(i + 1);
          }
        } else {
          Object valueScalar = val.getValue();
          valueScalar = unwrapVariant(valueScalar);
          // Objects.equals on two arrays only tests identity, so array contents are compared with
          // Arrays.equals instead.
          if (valueScalar instanceof Object[] && arrayItem instanceof Object[]) {
            if (Arrays.equals((Object[])valueScalar, (Object[])arrayItem)) {
              indices.add(i + 1);
            }
          } else {
            if (Objects.equals(valueScalar, arrayItem)) {
              indices.add(i + 1);
            }
          }
        }
      }
    }
    if (indices.size() > 0) {
      return Type.LIST_OF_INTEGER.valueOf(indices.toArray(new Integer[0]));
    }
    // With no match the list is built from a null array rather than an empty one.
    return Type.LIST_OF_INTEGER.valueOf((Integer[])null);
  }

  // Can be nested. Must remove as many wrapper layers as there are.
  private Object unwrapVariant(Object val) {
    Object currVal = val;
    while (currVal instanceof Variant) {
      currVal = ((Variant)currVal).getValue();
    }
    return currVal;
  }

  @Override public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
