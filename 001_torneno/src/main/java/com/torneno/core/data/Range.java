/*
 * Immutable integer range of start, finish and stride that takes part in the CoreData and Nullable
 * contracts. A range counts as null when start or finish is Integer.MIN_VALUE. Both equals and
 * hashCode check that first, so every null range equals every other and hashes to 0. It can be
 * built from ints or from a two- or three-element parameter array, and asParameter returns an int
 * array that the Object constructor accepts back.
 */
package com.torneno.core.data;

import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.io.Serializable;

public final class Range implements CoreData, Comparable<Range>, Cloneable, Serializable, Nullable {

  static final long serialVersionUID = 1L;

  private final int start;
  private final int finish;
  private final int stride;

  public Range(int start, int finish, int stride) {
    this.start = start;
    this.finish = finish;
    this.stride = stride;
  }

  public Range(int start, int finish) {
    this(start, finish, 1);
  }

  /**
   * Accepts an Object[] or int[] of length 2 or 3 in [start, finish, stride] order; any other type
   * or length throws IllegalArgumentException.
   */
  public Range(Object parameter) {
    if (parameter == null) {
      throw new NullPointerException("Cannot declare Range with null parameter");
    }
    if (parameter instanceof Object[]) {
      Object[] array = (Object[]) parameter;
      int length = array.length;
      if (length == 3) {
        // The stride may be an Integer or a Long, the latter narrowed with intValue; a null stride
        // becomes 1.
        if (array[2] instanceof Integer) {
          stride = (Integer) array[2];
        } else if (array[2] instanceof Long) {
          stride = ((Long) array[2]).intValue();
        } else if (array[2] != null) {
          throw new IllegalArgumentException("Invalid type of Range parameter stride (" + array[2].getClass() + ")");
        } else
          stride = 1;
      } else if (length != 2) {
        throw new IllegalArgumentException("Invalid length of Range parameter (" + length + ")");
      } else {
        stride = 1;
      }
      // Start and finish must each be an Integer or null; null becomes 0.
      start = array[0] != null ? ((Integer) array[0]) : 0;
      finish = array[1] != null ? ((Integer) array[1]) : 0;
    } else if (parameter instanceof int[]) {
      int[] array = (int[]) parameter;
      int length = array.length;
      if (length == 3) {
        stride = array[2];
      } else if (length != 2) {
        throw new IllegalArgumentException("Invalid length of Range parameter (" + length + ")");
      } else {
        stride = 1;
      }
      start = array[0];
      finish = array[1];

    } else
      throw new IllegalArgumentException("Invalid Range parameter: " + parameter.getClass() + " (" + parameter + ")");
  }

  @Override
  public boolean isNull() {
    // Integer.MIN_VALUE marks a null range, so a range whose start is MIN_VALUE is null whatever
    // its other values are.
    return start == Integer.MIN_VALUE || finish == Integer.MIN_VALUE;
  }

  @Override
  public Range clone() {
    try {
      return (Range) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public int getStart() {
    return start;
  }

  public int getFinish() {
    return finish;
  }

  public int getStride() {
    return stride;
  }

  @Override
  public Object asParameter() {
    return new int[] {start, finish, stride };
  }

  @Override
  public String toString() {
    // Prints finish only when it differs from start, and stride only when it is not 1: Range(1, 5,
    // 2) gives "[1..5:2]" and Range(3, 3) gives "[3]".
    StringBuilder sb = new StringBuilder();
    sb.append('[').append(start);
    if (start != finish)
      sb.append("..").append(finish);
    if (stride != 1)
      sb.append(':').append(stride);
    sb.append(']');
    return sb.toString();
  }

  @Override
  public int hashCode() {
    if (isNull()) {
      return 0;
    }
    return new PortableHashCodeBuilder().append(start).append(finish).append(stride).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    try {
      if (o == null) {
        // A null argument equals a null range, which keeps equals in step with isNull.
        return isNull();
      }

      if (!(o instanceof Range)) {
        return false;
      }

      Range other = (Range) o;

      if (isNull()) {
        return other.isNull();
      }

      if ((start != other.start) || (finish != other.finish) || (stride != other.stride)) {
        return false;
      }

      return true;
    } catch (Exception e) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
          .observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Range.equals");
      return false;
    }
  }

  @Override
  public int compareTo(Range o) {
    // Orders by start, then finish, then stride; this range sorts before a null argument.
    if (o == null) {
      return -1;
    }
    if (start < o.start) {
      return -1;
    } else if (start > o.start) {
      return 1;
    } else if (finish < o.finish) {
      return -1;
    } else if (finish > o.finish) {
      return 1;
    } else if (stride < o.stride) {
      return -1;
    } else if (stride > o.stride) {
      return 1;
    }

    return 0;
  }

}
