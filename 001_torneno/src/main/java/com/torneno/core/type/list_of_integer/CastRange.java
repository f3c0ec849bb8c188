package com.torneno.core.type.list_of_integer;

import com.torneno.core.data.Range;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

import java.util.ArrayList;

/**
 * Expands a Range into its integers from start, stepping by stride, with finish included. For
 * example, start 1, finish 7 and stride 2 give 1, 3, 5, 7.
 */
public class CastRange extends Cast {
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    if (value == null) {
      return null;
    }

    final Range range = (Range) value;

    final ArrayList<Integer> list = new ArrayList<Integer>();
    for (int i = range.getStart(); i <= range.getFinish(); i += range.getStride()) {
      list.add(i);
    }

    // The output is always an Integer array, and its length is the number of steps taken.
    return (T) list.toArray(new Integer[list.size()]);
  }
}
