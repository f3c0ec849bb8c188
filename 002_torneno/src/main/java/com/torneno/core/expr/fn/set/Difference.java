/*
 * Returns the values of the first argument that appear in none of the later arguments, as a list
 * of the first argument's element type. The later arguments are first gathered into one set after
 * type validation. The first argument is then walked in order, so its order and duplicates survive
 * in the result.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Difference extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);

    Set<Value> difference = new LinkedHashSet<Value>();

    Type baseType = null;  // Element type of the first argument; the others must match it.

    Value temp = value[0].external(context.getSession());
    // A single value is treated as a one-item list of its own type.
    Type tempType = temp.getType();
    if (tempType.isListType()) {
      baseType = tempType.typeOf();
    } else {
      baseType = tempType;
    }

    // Collect the values of all arguments after the first into the difference set.
    for (int j = 1; j < value.length; j++) {
      try {
        Value current = value[j].external(context.getSession());
        Object array = current.getValue();  // may be a single item
        Type tempComponentType = current.getType();
        if (!tempComponentType.isListType()) {
          Contains.validate(baseType, current.getType().typeOf());
          difference.add(current);
        } else {
          int length = Array.getLength(array);
          Type tempType2 = current.getType().typeOf();
          Contains.validate(baseType, tempType2);
          for (int k = 0; k < length; k++) {
            Object item = Array.get(array, k);
            // Each element is typed with its own list's element type before it is added.
            difference.add(tempType2.valueOf(item));
          }
        }
      } catch (InvalidTypeException e) {
        throw new FunctionException(e.getMessage(), e);
      }
    }

    List<Value> diffList = new ArrayList<Value>();
    // Filtering walks the original first argument, so duplicates stay: [1,1,2,3] minus [2] gives
    // [1,1,3].
    if (tempType.isListType()) {
      Object origArray = temp.getValue();
      int length = Array.getLength(origArray);
      for (int j = 0; j < length; j++) {
        Value typedValue = baseType.valueOf(Array.get(origArray, j));
        if (!difference.contains(typedValue)) {
          diffList.add(typedValue);
        }
      }
    } else {
      if (!difference.contains(temp)) {
        diffList.add(temp);
      }
    }

    // When every value was removed, the empty result is built from emptyOf and is not a
    // zero-length newArray.
    if (diffList.size() == 0) {
      return baseType.listOf().valueOf(baseType.emptyOf());
    }

    // Now turn the list into an array of the base type and return it.
    Object[] diffArray = baseType.newArray(diffList.size());
    int n = 0;
    for (Value v : diffList) {
      diffArray[n++] = v.getValue();
    }

    return baseType.listOf().valueOf(diffArray);
  }
}
