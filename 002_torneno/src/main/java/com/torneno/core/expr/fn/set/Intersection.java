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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Returns the values of the first argument that appear in every later argument. The first
 * argument's order and duplicates are kept, so {1,1,2,3}, {1,3} and {3,1} give {1,1,3}.
 */
public class Intersection extends Function implements Constants {

  /**
   * Builds an insertion-ordered set of the list's elements converted to elemType. Duplicates
   * collapse to one entry.
   */
  private Set<Value> setFromList(Object list, Type elemType) {
    Set<Value> set = new LinkedHashSet<Value>();
    int length = Array.getLength(list);
    for (int j = 0; j < length; j++) {
      Object item = Array.get(list, j);
      Value aValue = elemType.valueOf(item);
      set.add(aValue);
    }
    return set;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);
    Type baseType = null;
    Session session = context.getSession();
    Value firstValue = value[0].external(session);
    Type firstType = firstValue.getType();
    if (firstType.isListType()) {
      baseType = firstType.typeOf();
    } else {
      baseType = firstType;
    }

    // Seed the intersection with the values of the second argument.
    Value secondValue = value[1].external(session);
    Type typeOfSecond = secondValue.getType();
    Set<Value> intersection;
    if (typeOfSecond.isListType()) {
      Contains.validate(baseType, typeOfSecond.typeOf());
      // Elements are converted with the first argument's type so that set lookups match the first
      // argument's values.
      intersection = setFromList(secondValue.getValue(), baseType);
    } else {
      Contains.validate(baseType, typeOfSecond);
      // A single value seeds a one-element intersection.
      intersection = new HashSet<Value>();
      intersection.add(secondValue);
    }
    // Go through the rest of the arrays and remove values that aren't in the intersection
    for (int j = 2; j < value.length; j++) {
      try {
        Value arg = value[j].external(session);
        Type typeOfArg = arg.getType();
        if (!typeOfArg.isListType()) {
          Contains.validate(baseType, arg.getType());
          // A single later value narrows the intersection to that value, or makes the result empty
          // at once.
          if (intersection.contains(arg)) {
            intersection.clear();
            intersection.add(arg);
          } else {
            return baseType.listOf().valueOf(baseType.emptyOf());
          }
        } else {
          Contains.validate(baseType, arg.getType().typeOf());
          // Load the current argument into a set
          Object array = arg.getValue();
          Set<Value> set = setFromList(array, baseType);
          // Keep only the values that are also in the current argument
          intersection.retainAll(set);
          // Once nothing is left, no later argument can add values back, so an empty list is
          // returned straight away.
          if (intersection.size() == 0) {
            return baseType.listOf().valueOf(baseType.emptyOf());
          }
        }
      } catch (InvalidTypeException e) {
        throw new FunctionException(e.getMessage(), e);
      }
    }

    // Copy into output list while maintaining the order of the first argument
    // ensures preserving dups in the original order.
    List<Value> output = new LinkedList<Value>();
    // The intersection only decides which values are kept. Order and multiplicity come from the
    // first argument.
    if (firstType.isListType()) {
      Object origArray = firstValue.getValue();
      int length = Array.getLength(origArray);
      for (int j = 0; j < length; j++) {
        Value typedValue = baseType.valueOf(Array.get(origArray, j));
        if (intersection.contains(typedValue)) {
          output.add(typedValue);
        }
      }
    } else {
      if (intersection.contains(firstValue)) {
        output.add(firstValue);
      }
    }

    if (output.size() == 0) {
      return baseType.listOf().valueOf(baseType.emptyOf());
    }

    // Now turn the list into an array of the base type and return it.
    Object[] outputArray = baseType.newArray(output.size());
    int n = 0;
    for (Value v : output) {
      outputArray[n++] = v.getValue();
    }
    return baseType.listOf().valueOf(outputArray);
  }
}
