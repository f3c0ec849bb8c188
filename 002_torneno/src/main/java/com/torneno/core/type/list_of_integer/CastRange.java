/*
 * Builds an Integer array from a Range by stepping from its start, inclusive, towards its finish,
 * exclusive; for example, start 1, finish 7 and stride 2 give [1, 3, 5].
 */
package com.torneno.core.type.list_of_integer;

import com.torneno.common.AList;
import com.torneno.core.data.Range;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastRange extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null)
      return null;
    
    Range range = (Range) value;
    AList<Integer> list = new AList<Integer>();
    for (int i = range.getStart(); i < range.getFinish(); i += range.getStride())
      list.add(i);
    
    return (T)list.toArray(new Integer[list.size()]);
  }
}
