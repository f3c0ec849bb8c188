/*
 * Returns a copy of a list with its items in reverse order, keeping the list type. A non-list
 * argument or a null list value is handed back as it is.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Reverse extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 1, 1);

    Value srcList = in[0];
    Type type = srcList.getType();

    Type componentType;
    try {
      if (!type.isListType()) {
        // A non-list value is returned unchanged.
        return srcList;
      }
      componentType = type.typeOf();
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }

    Object srcValue = srcList.getValue();
    if (srcValue == null) {
      return srcList;
    }

    int listLength = Array.getLength(srcValue);

    // Items go into a new array from componentType.newArray, so the source array is only read.
    Object reversedList = componentType.newArray(listLength);
    for (int i = 0; i < listLength; i++) {
      // Position i takes item listLength - i - 1, so {a, b, c} reads c, b, a, and an empty list
      // gives an empty array of the component type.
      Object selectedValue = Array.get(srcValue, listLength - i - 1);
      Array.set(reversedList, i, selectedValue);
    }

    return type.valueOf(reversedList);
  }

}
