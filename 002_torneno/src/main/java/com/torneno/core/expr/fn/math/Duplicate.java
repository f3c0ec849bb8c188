/*
 * Builds a list of a requested length by repeating a value, with p[0] as the count and p[1] as the
 * source. A list source is cycled through in order, a scalar source is copied into every slot, and
 * the result uses the source's element type.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Duplicate extends Function implements Constants {

  public Duplicate() {
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] p, AppianScriptContext ctx) {
    check(p, 2, 2);
    int count = p[0].intValue();
    // Counts above one million or below zero are rejected before any array is allocated.
    if (count > 1000000) {
      throw new FunctionException("Count " + count + " exceeds maximum count (" + 1000000 + ")");
    }
    if (count<0) {
      throw new FunctionException("Invalid count (" + count + ")");
    }
    Value source = p[1];
    Object sourceValue = source.getValue();
    Type type = source.getType();
    try {
      if (type.isListType()) {
        int sourceLength = Array.getLength(sourceValue);
        // An empty source can only give an empty result; any positive count would leave the modulo
        // below dividing by zero.
        if (sourceLength == 0 && count > 0) {
          throw new FunctionException("Cannot duplicate an empty list to " + count + " items");
        }
        Object result = type.typeOf().newArray(count);
        for (int i = 0; i < count; ++i) {
          // Wraps around the source, so duplicating [a, b] to 5 gives [a, b, a, b, a].
          int sourceIndex = i % sourceLength;
          Array.set(result, i, Array.get(sourceValue, sourceIndex));
        }
        return type.valueOf(result);
      }
      else {
        // A scalar source fills an array of its own type, and the result is wrapped in that type's
        // list type.
        Object result = type.newArray(count);
        for (int i = 0; i < count; ++i) {
          Array.set(result, i, sourceValue);
        }
        return type.listOf().valueOf(result);
      }
    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }
}
