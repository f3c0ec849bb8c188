/*
 * Builds a Lucene numeric range query. The int, long, double or float factory is picked from the
 * runtime class of whichever bound is non-null, and a null bound leaves that side of the range
 * open.
 */
package com.torneno.common.lucene;

import org.apache.lucene.search.NumericRangeQuery;

/**
 * Builds a {@link NumericRangeQuery} for the numeric type of the given bounds. A <code>null</code> bound is
 * interpreted as an open-ended range (i.e., no range limit).
 */
public class NumericRangeQueryBuilder {
  public <T extends Number> NumericRangeQuery<T> build(final String field, final T min, final T max, final boolean minInclusive,
      final boolean maxInclusive) {
    // At least one bound is needed, because the query type is taken from a bound's class.
    if (min == null && max == null) {
      throw new IllegalArgumentException("The min and max values cannot both be null.");
    }
    // The class of min wins when both bounds are set, so both must share a type. For example, an
    // Integer min with a Long max fails the (Integer) cast on max.
    final Class<? extends Number> rangeClazz = (min != null) ? min.getClass() : max.getClass();
    if (Integer.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newIntRange(field, (Integer) min, (Integer) max, minInclusive, maxInclusive);
    }
    if (Long.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newLongRange(field, (Long) min, (Long) max, minInclusive, maxInclusive);
    }
    if (Double.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newDoubleRange(field, (Double) min, (Double) max, minInclusive, maxInclusive);
    }
    if (Float.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newFloatRange(field, (Float) min, (Float) max, minInclusive, maxInclusive);
    }
    // Short, Byte and any other Number subclass end up here.
    throw new UnsupportedOperationException("The class " + rangeClazz.getName() + " is not supported by "
        + NumericRangeQuery.class.getName() + ".");
  }
}
