/*
 * Evaluates to true when every value of every argument except the last occurs among the values of
 * the last argument. The loop runs backwards so that the last argument fills the set first. Each
 * earlier argument is then checked value by value, and the first miss returns false.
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
import java.util.HashSet;
import java.util.Set;

public class In extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);

    // Values of the last argument; the values of every other argument must be among them.
    Set<Value> items = new HashSet<Value>();

    for (int i = value.length - 1; i >= 0; i--) {
      try {
        Value temp = value[i];
        Object aObj = temp.getValue();
        // Arguments whose raw value is null are skipped, both as the reference set and as searched
        // values.
        if (aObj != null) {
          Type aType = temp.getType();
          if (!aType.isListType()) {
            // Example: with arguments 2 and [1,2], the last argument fills the set with 1 and 2,
            // then 2 is found, giving true.
            if (i == value.length - 1) {
              items.add(temp);
            } else {
              if (!items.contains(temp)) {
                return Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
              }
            }
          } else {
            Type componentType = temp.getType().typeOf();
            int length = Array.getLength(aObj);
            for (int j = 0; j < length; j++) {
              Object item = Array.get(aObj, j);
              Value aValue = componentType.valueOf(item);
              if (i == value.length - 1) {
                items.add(aValue);
              } else {
                if (!items.contains(aValue)) {
                  return Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
                }
              }
            }
          }
        }
      } catch (InvalidTypeException e) {
        throw new FunctionException(e.getMessage(), e);
      }
    }
    return Type.BOOLEAN.valueOf(BOOLEAN_TRUE);
  }
}
