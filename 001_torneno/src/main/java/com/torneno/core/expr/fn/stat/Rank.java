/*
 * Gives the 1-based position of a number within a list of doubles. By default (order 0), the
 * largest value ranks first; any other order ranks the smallest first. Nulls are removed and the
 * reference values are sorted ascending on a copy. The rank is then read from the first sorted
 * position whose value is at least the target. Tied values share the best rank in either
 * direction.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Set;

/**
 * "Ranks a number within a list of numbers, either largest value is first (descending) or smallest value is first (ascending)."
 */
public class Rank extends PublicSignature {
  public static final String FN_NAME = "rank";
  // descending order
  private static final int DEFAULT_ORDER = 0;

  public Rank() {
    super(Type.INTEGER, new Type[] {Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.INTEGER}, new boolean[] {false, true, false});
    // The third parameter defaults to descending order when the script omits it.
    setDefaultParameters(null, null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_ORDER)));
  }

  @Override
  protected Value op(final boolean[] scalar, final Value[] params) {
    final Double v = ((Double) params[0].getValue());
    final Double[] ref = (Double[]) params[1].getValue();
    final Integer order = (Integer) params[2].getValue();
    return Type.INTEGER.valueOf(rank(v, ref, order));
  }

  public static Integer rank(final Double v, Double[] ref, Integer order) throws FunctionException {
    if (v == null || ref == null) {
      return null;
    }
    if (order == null) {
      order = DEFAULT_ORDER;
    }
    boolean ascending = (order.intValue() != DEFAULT_ORDER);
    int length = ref.length;
    // remove nulls, if any
    int count = 0;
    for (int i=0; i<length; i++) {
      if (ref[i] == null) {
        count++;     
      }
    }
    if (count > 0) {
      Double[] copy = new Double[length - count];
      int index = 0;
      for (int i=0; i<length; i++) {
        if (ref[i] != null) {
          copy[index] = ref[i];
          index++;
        }
      }
      ref = copy;
      // sort ascending
      Arrays.sort(ref);
    } else {
      // Sorting a clone leaves the caller's array in its original order; the branch above sorts a
      // fresh copy for the same reason.
      ref = ref.clone();
      Arrays.sort(ref);
    }
    length = ref.length;
    for (int i=0; i<length; i++) {
      // Example with sorted ref {10, 20, 20, 30} and v = 20: i is 1, so the ascending rank is 2.
      if (ref[i] >= v) {
        int j = i;
        // In descending order, j moves past the remaining ties. For the same example, j stops at
        // 2, giving 4 - 2 = 2. With v = 25, i and j are 3, giving a descending rank of 1 and an
        // ascending rank of 4.
        while (!ascending && j + 1 < length && ref[j + 1] <= v) {
          j++;
        }
        return ascending ? i + 1 : length - j;
      }
    }
    // A target larger than every reference value ranks last (length) when ascending, and 0 when
    // descending.
    return ascending ? length : 0;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
