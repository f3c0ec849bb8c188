/*
 * Implements frequency, which takes data and bin limits and returns how many data items fall into
 * each bin, plus one final bucket for items above the last limit. Scalars are first cast to
 * single-item lists. The bins are also cast to the data's list type so that their elements compare
 * with the data. The bin limits are sorted, and for each limit the code counts the data items less
 * than or equal to it. The difference from the previous limit's count becomes that bin's
 * frequency, so the result always has one more entry than there are bins.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class Frequency extends PublicFunction {

  public static final String FN_NAME = "frequency";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    // Takes exactly two arguments: the data and the bins.
    check(value, 2, 2);

    Value data = value[0];
    Value bins = value[1];

    Type dataType = data.getType();
    Type binsType = bins.getType();
    try {
      if (!dataType.isListType()) {
        dataType = dataType.listOf();
        data = dataType.cast(data, context.getSession());
      }
      if (!binsType.isListType()) {
        binsType = binsType.listOf();
        bins = binsType.cast(bins, context.getSession());
      }
      if (!binsType.equals(dataType)) {
        bins = dataType.cast(bins, context.getSession());
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("InvalidTypeException: " + e.getMessage(), e);
    }

    ArrayList list = new ArrayList();
    int length = bins.getLength();

    for (int i = 0; i < length; i++) {
      list.add(bins.getElementAt(i));
    }

    // Sort it so it is in order
    Collections.sort(list);

    // Create place to store frequencies (size is (# of bins + 1))
    ArrayList<Integer> result = new ArrayList<Integer>();

    // iterate through bins, find How many data items are less than or equal to the bin
    int dataLength = data.getLength();

    int previousCount = 0;

    for (int i = 0; i < length; i++) {
      Object binItem = list.get(i);
      int count = 0;

      for (int j = 0; j < dataLength; j++) {
        Object item = data.getElementAt(j);

        // Items that are not Comparable never count toward any bin, so they end up in the final
        // bucket.
        if (item instanceof Comparable && ((Comparable) item).compareTo(binItem) <= 0) {
          count++;
        }
      }

      // This turns cumulative counts into per-bin counts. With data {1, 2, 5} and bins {2, 4}, the
      // cumulative counts are 2 and 2, giving bins of 2 and 0. The last bucket then gets 3 - 2 =
      // 1.
      result.add(Integer.valueOf(count - previousCount));

      previousCount = count;
    }

    // and we need one bucket that is greater than the last bin
    result.add(Integer.valueOf(dataLength - previousCount));

    int size = result.size();

    Integer[] iresult = new Integer[size];

    for (int i = 0; i < size; i++) {
      iresult[i] = result.get(i);
    }

    return Type.LIST_OF_INTEGER.valueOf(iresult);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
