package com.torneno.core.expr.fn.stat;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Returns one count per bin plus a final count for values above the highest bin, so the result
 * always has one more element than the bins list.
 */
public class Frequency extends Function implements Constants {
  @Override
  public Value eval(EvalPath evalPath, Value[] parameters, AppianScriptContext ctx) {
    // Exactly two parameters: the data values first, then the bin upper bounds.
    check(parameters, 2, 2);

    Value frequencyData = parameters[0];
    Type frequencyDataType = frequencyData.getType();
    Value binsData = parameters[1];
    Type binsDataType = binsData.getType();

    // Whatever we end up with, we want the same type for frequencyData and binsData
    try {
      // First, make sure they are each lists
      if (!frequencyDataType.isListType()) {
        frequencyDataType = frequencyDataType.listOf();
        frequencyData = frequencyDataType.cast(frequencyData, ctx.getSession());
      }
      if (!binsDataType.isListType()) {
        binsDataType = binsDataType.listOf();
        binsData = binsDataType.cast(binsData, ctx.getSession());
      }
      // now they must be the same type
      if (!binsDataType.equals(frequencyDataType)) {
        // The bins are cast to the data type, never the reverse, so compareTo below compares
        // values of a single type.
        binsData = frequencyDataType.cast(binsData, ctx.getSession());
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("InvalidTypeException: " + e.getMessage(), e);
    }

    AList sortedBins = new AList();
    Object bins = binsData.getValue();
    int binsLen = Array.getLength(bins);
    for (int i = 0; i < binsLen; i++) {
      sortedBins.add(Array.get(bins, i));
    }
    // Sorting makes the cumulative counts grow with the bin index, so the order of the given bins
    // does not matter. E.g. data [1, 4, 5, 9] and bins [5, 2] give cumulative counts 1 and 3 and
    // the result [1, 2, 1].
    sortedBins.sortInPlace();

    AList<Integer> frequencyCount = new AList<Integer>();

    Object frequency = frequencyData.getValue();
    int distLen = Array.getLength(frequency);

    int last = 0;

    for (int i = 0; i < binsLen; i++) {
      Object binsRef = sortedBins.get(i);
      int count = 0;
      for (int j = 0; j < distLen; j++) {
        Object fref = Array.get(frequency, j);
        /*
         * For each bin, count every value that is less than or equal to the
         * bin's upper bound. This cumulative count includes the values of all
         * lower bins, so the previous cumulative count is subtracted to get
         * the count for this interval alone.
         */
        if (fref instanceof Comparable) {
          // Null and non-Comparable data values match no bin, so they end up in the final
          // interval.
          if (((Comparable) fref).compareTo(binsRef) <= 0) {
            count++;
          }
        }
      }
      frequencyCount.add(count - last);
      last = count;
    }
    // The values above the highest bin form the last interval; count them separately.
    int remaining = distLen - last;
    frequencyCount.add(remaining);

    int size = frequencyCount.size();
    Integer[] counts = new Integer[size];
    for (int i = 0; i < size; i++) {
      counts[i] = frequencyCount.get(i);
    }
    return Type.LIST_OF_INTEGER.valueOf(counts);
  }
}
