/*
 * Merges the values of all arguments into one insertion-ordered set, so the result lists each
 * distinct value once in first-seen order. The first argument supplies the starting base type, and
 * each value or list is validated against it. The set is then unwrapped into an array of the base
 * type and returned as a list.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Set;

public class Union extends Function implements Constants {
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);

    Set<Value> union = new LinkedHashSet<Value>();   // Maintain order of insertion

    Type baseType = null;  // Element type of the first argument; the others must match it.
    Session session = context.getSession();

    Value temp = value[0].external(context.getSession());
    Type tempType = temp.getType();
    if (tempType.isListType()) {
      baseType = tempType.typeOf();
    } else {
      baseType = tempType;
    }

    // Starts at index 0 so that the first argument's own values enter the set first and set the
    // output order.
    for (int j = 0; j < value.length; j++) {
      try {
        temp = value[j].external(session);
        Object array = temp.getValue();  // may be a single item
        Type tempComponentType = temp.getType();
        // Example: arguments [1,2,2] and 3 yield [1,2,3], since repeats collapse in the set.
        if (!tempComponentType.isListType()) {
          union.add(temp);
          Contains.validate(baseType, temp.getType());
        } else {
          Type tempType2 = temp.getType().typeOf();
          if (baseType != null) {
            Contains.validate(baseType, tempType2);
          } else {
            baseType = tempType2;
          }
          if (array != null) {
            int length = Array.getLength(array);
            for (int k = 0; k < length; k++) {
              Object item = Array.get(array, k);
              Value v = tempType2.valueOf(item);
              // Each list element re-points baseType at that list's element type, and the final
              // array is built from that type.
              baseType = tempType2;
              union.add(v);
            }
          } else { // A null list contributes a null entry.
            union.add(null);
          }
        }
      } catch (InvalidTypeException e) {
        throw new FunctionException(e.getMessage(), e);
      }
    }

    if (union.size() == 0) {
      return baseType.listOf().valueOf(baseType.emptyOf());
    }

    // Now turn the list into an array of the base type and return it.
    Object[] unionArray = baseType.newArray(union.size());
    int n = 0;
    for (Value v : union) {
      // A null entry from a null list is written as null and is not unwrapped.
      unionArray[n++] = v == null ? null : v.getValue();
    }

    return baseType.listOf().valueOf(unionArray);
  }
}
