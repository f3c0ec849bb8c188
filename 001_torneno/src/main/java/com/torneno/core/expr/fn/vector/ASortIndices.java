/*
 * Joins all the arguments into one list and returns the 1-based positions of its elements in
 * sorted order, not the elements themselves. eval takes the first argument's type, lifted to a
 * list type for a scalar, as the common type. It casts every argument to that type, concatenates
 * their arrays into one value, and passes that value to the evaluator picked by the form switch.
 * evalList sorts through SortIndexList and shifts each 0-based position up by one. The protected
 * sorted hook sees the 1-based positions before they are wrapped as an integer list.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class ASortIndices extends PublicFunction {

  public static final String FN_NAME = "asortindices";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // With no arguments the result is an empty integer list.
    if (value == null || value.length == 0) {
      return Type.LIST_OF_INTEGER.valueOf(new Integer[0]);
    }
    // find the common type
    Type listType;
    try {
      listType = value[0].getType();
      if (!listType.isListType()) {
        listType = listType.listOf();
      }
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Cannot sort data other than list: " + ite.getMessage(), ite);
    }

    try {
      nullCheck(value, 1);
      // form is set to LIST here, so the switch below calls evalList.
      Function.Form form = Function.Form.LIST;

      // cast all the arguments to a common type
      Type castType = listType;
      int i, n = value.length;
      for (i = 0; i < n; i++) {
        // Arguments that already have the common type are kept; the others are cast in place in
        // the argument array.
        if (!castType.equals(value[i].getType())) {
          value[i] = castType.cast(value[i], context.getSession());
        }
      }
      if (listType != null && listType.isListType()) {
        int length = 0;
        // Compute the total length of the arrays
        for (i = 0; i < n; i++) {
          Object array = value[i].getValue();
          // A null argument value contributes no elements to the joined length.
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
            System.arraycopy(array, 0, append, to, sublength);
            to += sublength;
          }
        }
        // From here on only the single joined list is sorted.
        value = new Value[] { listType.valueOf(append) };
      }

      Value r;
      switch (form) {
      case LIST:
        r = evalList(value[0], context);
        break;
      case BULK_LIST:
        r = evalBulkList(value[0], context);
        break;
      default:
        throw new FunctionException("Invalid form");
      }
      // A null result, or one whose value is null, raises an error instead of being returned; this
      // is the path an evalBulkList result takes.
      if (r == null || r.isNull()) {
        throw new FunctionException("Invalid function result (null)");
      }
      return r;
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type in uniform function: " + ite.getMessage(), ite);
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      throw new FunctionException("Invalid array index in uniform function: " + aioobe.getMessage(), aioobe);
    } catch (IllegalArgumentException iae) {
      throw new FunctionException("Invalid argument in uniform function: " + iae.getMessage(), iae);
    }
  }

  /**
   * Sorts the single joined list and returns its 1-based indices as an integer list.
   */
  public Value evalList(Value value, AppianScriptContext context) {
    Object[] array = (Object[]) value.getValue();
    SortIndexList list = new SortIndexList(array);
    // sortIntegerArray returns 0-based positions into array in sorted order; unlike the element
    // sort, no comparator is passed.
    Integer[] indices = list.sortIntegerArray();
    for (int i = 0; i < indices.length; i++) {
      // Positions become 1-based. For [c, a, b], the positions [1, 2, 0] become [2, 3, 1].
      indices[i] = indices[i] + 1;
    }
    return Type.LIST_OF_INTEGER.valueOf(sorted(indices));
  }

  /**
   * Hook that receives the 1-based positions; here they are returned unchanged.
   */
  protected Integer[] sorted(Integer[] indices) {
    return indices;
  }

  public Value evalBulkList(Value value, AppianScriptContext context) {
    return null;
  }

}
