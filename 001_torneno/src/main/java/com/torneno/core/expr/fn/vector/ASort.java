/*
 * Sorts all the arguments as one joined list and returns the elements in sorted order. eval takes
 * the first argument's type as the common type, lifting it to a list type if it is a scalar. It
 * casts every argument to that type and copies their arrays end to end into one array. A
 * SortIndexList over that array gives sorted positions under the default AEDataComparator. Those
 * positions pass through the protected sorted hook, and the elements are then picked out in that
 * order into new component storage.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.util.AEDataComparator;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class ASort extends PublicFunction {

  public static final String FN_NAME = "asort";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // With no arguments the result is an empty integer list, not an error.
    if (value == null || value.length == 0) {
      return Type.LIST_OF_INTEGER.valueOf(new Integer[0]);
    }
    // find the common type
    Type listType;
    try {
      listType = value[0].getType();
      // A scalar first argument, such as a single integer, gives a list type of that element type,
      // so every argument is sorted as part of one list.
      if (!listType.isListType()) {
        listType = listType.listOf();
      }
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Cannot sort data other than list: " + ite.getMessage(), ite);
    }

    try {
      nullCheck(value, 1);

      // cast all the arguments to a common type
      Type castType = listType;
      int i, n = value.length;
      for (i = 0; i < n; i++) {
        // An argument that already has the common type is kept; any other argument is cast, and
        // the cast replaces its entry in the caller's array.
        if (!castType.equals(value[i].getType())) {
          value[i] = castType.cast(value[i], context.getSession());
        }
      }
      if (listType != null && listType.isListType()) {
        int length = 0;
        // Compute the total length of the arrays
        for (i = 0; i < n; i++) {
          Object array = value[i].getValue();
          // A null argument value adds nothing. For example, lengths 3, null and 2 give a joined
          // array of 5.
          if (array != null) {
            length += value[i].getLength();
          }
        }
        Object[] append = listType.typeOf().newArray(length);
        int to = 0;

        // Concatenate the arrays
        for (i = 0; i < n; i++) {
          Object array = value[i].getValue();
          if (array != null) {
            int sublength = value[i].getLength();
            // Each argument lands right after the previous one, so the joined array keeps argument
            // order.
            System.arraycopy(array, 0, append, to, sublength);
            to += sublength;
          }
        }
        // The joined list replaces the argument array, so everything below reads only value[0].
        value = new Value[] { listType.valueOf(append) };
      }

      Object[] array = (Object[]) value[0].getValue();

      AEDataComparator comparator = AEDataComparator.getDefaultAEDataComparator();
      SortIndexList list = new SortIndexList(array);
      // indices holds positions into array in sorted order, after the sorted hook has seen them.
      int[] indices = sorted(list.sortIntArray(comparator));
      Storage storage = value[0].getType().getStorage();
      n = array.length;
      Object[] r = storage.getComponentStorage().newArray(n);
      for (i = 0; i < n; i++) {
        // With array [c, a, b] and indices [1, 2, 0], r becomes [a, b, c].
        r[i] = array[indices[i]];
      }
      // The result has the common list type, not the type the first argument was passed with.
      return castType.valueOf(r);
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type in uniform function: " + ite.getMessage(), ite);
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      throw new FunctionException("Invalid array index in uniform function: " + aioobe.getMessage(), aioobe);
    } catch (IllegalArgumentException iae) {
      throw new FunctionException(iae.getMessage(), iae);
    }
  }

  /**
   * Hook that receives the sorted positions; here they are returned untouched.
   */
  protected int[] sorted(int[] indices) {
    return indices;
  }
}
