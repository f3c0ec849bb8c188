/*
 * Turns a one-based index value taken from a lens level into either one zero-based scalar index or
 * an unmodifiable list of zero-based indices. extract chooses a constructor by the value's runtime
 * type (Integer, Double, any other Number, arrays of these, or null), and each path subtracts one
 * unless the value is the integer null marker. The getters enforce the scalar or list shape by
 * throwing UnsupportedOperationException when the other shape is asked for.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * One-based and zero-based indices for a lens level; also handles the conversions between
 * such for various lens level source values
 *
 */
final class ExtractedIndex {

  /**
   * Only one shape is meaningful: a scalar uses scalarIndexZeroBased with listIndex null, and a
   * list uses listIndex with the scalar set to -1.
   */
  private final boolean scalar;
  private final int scalarIndexZeroBased;
  private final List<Integer> listIndex;

  /**
   * Integer and Double are tested before the general Number case so they get their own rebase,
   * e.g. Integer 3 gives scalar 2; null gives a scalar holding the integer null marker.
   */
  public static ExtractedIndex extract(Object oneBasedObjectIndex) {
    if (oneBasedObjectIndex instanceof Integer) {
      return new ExtractedIndex((Integer) oneBasedObjectIndex);
    }
    if (oneBasedObjectIndex instanceof Integer[]) {
      return new ExtractedIndex((Integer[]) oneBasedObjectIndex);
    }
    if (oneBasedObjectIndex instanceof Double) {
      return new ExtractedIndex((Double) oneBasedObjectIndex);
    }
    if (oneBasedObjectIndex instanceof Double[]) {
      return new ExtractedIndex((Double[]) oneBasedObjectIndex);
    }
    if (oneBasedObjectIndex instanceof Number) {
      return new ExtractedIndex((Number) oneBasedObjectIndex);
    }
    if (oneBasedObjectIndex instanceof Number[]) {
      return new ExtractedIndex((Number[]) oneBasedObjectIndex);
    }
    if (oneBasedObjectIndex == null) {
      return new ExtractedIndex(Type.INTEGER.nullOf());
    }
    throw new IllegalArgumentException("Invalid index type: " + oneBasedObjectIndex);
  }

  /**
   * Stores the value unchanged; callers pass an index already shifted to zero-based, or the null
   * marker.
   */
  private ExtractedIndex(int alreadyRebasedIndex) {
    this.scalar = true;
    this.scalarIndexZeroBased = alreadyRebasedIndex;
    this.listIndex = null;
  }

  private ExtractedIndex(Integer integerIndex) {
    this(nullCheckingIndexRebase(integerIndex));
  }

  private ExtractedIndex(Double indexAsDouble) {
    this(nullCheckingIndexRebase(indexAsDouble));
  }

  /**
   * Each element is rebased on its own, e.g. {1.0, 2.6} becomes [0, 2] because doubles are rounded
   * before one is subtracted.
   */
  private ExtractedIndex(Double[] doubleArrayIndex) {
    this.scalar = false;
    this.scalarIndexZeroBased = -1;
    int length = doubleArrayIndex.length;
    List<Integer> builder = new ArrayList<>(length);
    for (int i = 0; i < length; ++i) {
      builder.add(nullCheckingIndexRebase(doubleArrayIndex[i]));
    }
    this.listIndex = Collections.unmodifiableList(builder);
  }

  private ExtractedIndex(Integer[] integerArrayIndex) {
    this.scalar = false;
    this.scalarIndexZeroBased = -1;
    int length = integerArrayIndex.length;
    List<Integer> builder = new ArrayList<>(length);
    for (int i = 0; i < length; ++i) {
      builder.add(nullCheckingIndexRebase(integerArrayIndex[i]));
    }
    this.listIndex = Collections.unmodifiableList(builder);
  }

  /**
   * Truncates through intValue instead of rounding, e.g. a Float 2.7 gives 1 while a Double 2.7
   * gives 2.
   */
  private ExtractedIndex(Number numberIndex) {
    this.scalar = true;
    this.scalarIndexZeroBased = nullCheckingIndexRebase(numberIndex.intValue());
    this.listIndex = null;
  }

  private ExtractedIndex(Number[] numberArrayIndex) {
    this.scalar = false;
    this.scalarIndexZeroBased = -1;
    int length = numberArrayIndex.length;
    List<Integer> builder = new ArrayList<>(length);
    for (int i = 0; i < length; ++i) {
      builder.add(nullCheckingIndexRebase(numberArrayIndex[i].intValue()));
    }    
    this.listIndex = Collections.unmodifiableList(builder);
  }

  /**
   * A null-marked input stays the marker instead of becoming the marker minus one.
   */
  private static int nullCheckingIndexRebase(Integer integerIndex) {
    return Type.INTEGER.isNull(integerIndex) ? Type.INTEGER.nullOf() : integerIndex - 1;
  }

  /**
   * Math.round rounds halves up before the shift, so 1.5 gives index 1 and 0.4 gives -1.
   */
  private static int nullCheckingIndexRebase(Double doubleIndex) {
    return (Type.DOUBLE.isNull(doubleIndex) ? Type.INTEGER.nullOf() : (int) Math.round(doubleIndex.doubleValue()) - 1);
  }
  
  public boolean isScalar() {
    return this.scalar;
  }

  public int getScalarIndexZeroBased() {
    if (!scalar) {
      throw new UnsupportedOperationException("Cannot call getScalarIndexZeroBased() on non-scalar index");
    }
    return this.scalarIndexZeroBased;
  }

  /**
   * Undoes the shift, e.g. a stored 2 returns 3.
   */
  public int getScalarIndexOneBased() {
    if (!scalar) {
      throw new UnsupportedOperationException("Cannot call getScalarIndexZeroBased() on non-scalar index");
    }
    return this.scalarIndexZeroBased + 1;
  }

  public List<Integer> getListIndex() {
    if (scalar) {
      throw new UnsupportedOperationException("Cannot call getListIndex() on scalar index");
    }
    return this.listIndex;
  }

  /**
   * False for any scalar; true only for a list built from an empty array.
   */
  public boolean isEmptyList() {
    return !scalar && listIndex.isEmpty();
  }
}
