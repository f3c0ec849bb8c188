/*
 * Immutable integer range of start, finish and stride, where Integer.MIN_VALUE in start or finish
 * marks a null range. It is built from its parts or from an array like the one asParameter
 * returns, and it orders lexicographically by start, finish, then stride.
 */
package com.torneno.core.data;

import com.torneno.core.Constants;

import java.io.Serializable;
import java.lang.reflect.Array;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class Range implements CoreData, Comparable<Range>, Cloneable, Serializable, Nullable, Constants {
  static final long serialVersionUID = 1L;
  
  private final int start, finish, stride;
  
  public Range(int start, int finish, int stride) {
    this.start = start;
    this.finish = finish;
    this.stride = stride;
  }
  
  public Range(int start, int finish) {
    this(start, finish, 1);
  }
  
  /**
   * Reads the array reflectively, so int[] and narrower primitive arrays work; a length of 2
   * defaults the stride to 1 and any other length is rejected.
   */
  public Range(Object parameter) {
    if (parameter == null )
      throw new NullPointerException("Cannot declare Range with null parameter");
    int length = Array.getLength(parameter);
    if (length == 3) {
      stride = Array.getInt(parameter, 2);
    } else if (length == 2) {
      stride = 1;
    } else {
      throw new IllegalArgumentException("Invalid length of Range parameter");
    }
    start = Array.getInt( parameter, 0);
    finish = Array.getInt( parameter, 1);
  }
 
  /**
   * The stride is not checked, so a range whose only MIN_VALUE part is its stride is not null.
   */
  public boolean isNull() {
    return start == Integer.MIN_VALUE || finish == Integer.MIN_VALUE;
  }
  
  @Override
  public Range clone() {
    try {
      return (Range)super.clone();
    } catch (CloneNotSupportedException e ) {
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
  
  public Object asParameter() {
    return new int[] { start, finish, stride };
  }
  
  /**
   * Example: start 1, finish 5, stride 2 prints [1..5:2]; start 3, finish 3, stride 1 prints [3].
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('[').append(start);
    if(start != finish) 
    {
      sb.append("..").append(finish);
    }
    if(stride != 1) {
      sb.append(':').append(stride);
    }
    sb.append(']');
    return sb.toString();
  }
  
  @Override
  public int hashCode() {
    // Every null range returns 0, so all null ranges, which equals treats as equal, share one
    // hash.
    if (isNull())
      return 0;
    return new HashCodeBuilder()
      .append(start)
      .append(finish)
      .append(stride)
    .hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    try {
      if (o == null)
        return isNull();
      if (!(o instanceof Range))
        return false;
      Range other = (Range) o;
      if (isNull())
        return other.isNull();
      
      EqualsBuilder eb = new EqualsBuilder();
      eb.append(start, other.start);
      eb.append(finish, other.finish);
      eb.append(stride, other.stride);
      return eb.isEquals();
    } catch (Exception e) {
    }
    return false;
  }
  
  /**
   * A null argument returns -1, so this range sorts before null.
   */
  public int compareTo(Range o) {
    if (o == null)
      return -1;
    
    if (start < o.start) return -1;
    if (start > o.start) return +1;
    
    if (finish < o.finish) return -1;
    if (finish > o.finish) return +1;
    
    if (stride < o.stride ) return -1;
    if (stride > o.stride ) return +1;
    
    return 0;
    
  }
}
