package com.torneno.core.expr.fn.vector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An ArrayList that can compute the indices of its sorted order, with some
 * convenience methods for sorting and grouping.
 */
public class SortIndexList<E> extends ArrayList<E> {
  public SortIndexList() {
    super();
  }

  public SortIndexList(E... data) {
    super( Arrays.asList(data) );
  }


  /*
   * An array of the sort indices
   */
  public int[] sortIntArray() {
    return sortIntArray( null );
  }

  /**
   * Returns indices such that get(indices[0]) is the smallest element; the list itself is not
   * changed. For example, ["c","a","b"] gives [1,2,0]. With a null comparator, elements must be
   * Comparable.
   */
  public int[] sortIntArray(Comparator comparator) {
      // Indices of the sorted vector
      int length = this.size();
      int[] indices = new int[length];
      // Both arrays start as the identity, because the merge sort alternates them as source and
      // destination.
      int[] indicesClone = new int[length];

      // Populate the indices with the ordinal values from 0 to length-1
      for (int i = 0; i < length; i++) {
          indices[i] = i;
      }
      // Populate the clone indices with the ordinal values from 0 to length-1
      for (int i = 0; i < length; i++) {
          indicesClone[i] = i;
      }

      // Sort the indices in place
      sort(indicesClone, indices, 0, length, 0, comparator);

      // Return the sort indices
      return indices;
  }

  /*
   * Merge sort over the indices, using insertion sort for small ranges.
   */
  private static final int SORT_THRESHOLD = 50;
  /**
   * Sorts destIndices over [low, high). sourceIndices must hold the same indices in that range,
   * since each recursion level swaps the two roles. Every call here passes an offset of 0.
   */
  private void sort(int[] sourceIndices, int[] destIndices, int low, int high, int offset, Comparator comparator) {
    int length = high - low;
    // Use insertion sort on smallest arrays
    if (length < SORT_THRESHOLD) {
      for (int i = low; i < high; i++)
        for (int j = i; j > low && compareTo(destIndices[j - 1],destIndices[j],comparator)>0; j--) {
          int ti = destIndices[j];
          destIndices[j]=destIndices[j-1];
          destIndices[j-1] = ti;
        }

      return;
    }

    // Recursively sort halves of sourceIndices into destIndices
    int destLow = low;
    low += offset;
    int destHigh = high;
    high += offset;
    int mid = (low + high) >>> 1;
    sort(destIndices, sourceIndices, low,  mid, -offset, comparator);
    sort(destIndices, sourceIndices, mid, high, -offset, comparator);

    // If list is already sorted, just copy from sourceIndices to destIndices.
    if (compareTo( sourceIndices[mid-1], sourceIndices[mid],comparator) <= 0) {
      System.arraycopy(sourceIndices, low, destIndices, destLow, length);
      return;
    }

    // Merge sorted halves (now in sourceIndices) into destIndices
    int p = low, q = mid;
    for (int i = destLow; i < destHigh; i++) {
      // Taking from the high half only when it is strictly smaller keeps equal elements in their
      // original order.
      if (q < high && (p >= mid || compareTo( sourceIndices[p], sourceIndices[q],comparator) > 0))
        destIndices[i] = sourceIndices[q++];
      else
        destIndices[i] = sourceIndices[p++];
    }
  }

  /**
  * Compares the elements at two indices, using their natural
  * order when no comparator is given.
  *
  * @param left The index of the left element
  * @param right The index of the right element
  * @param comparator The comparator, or null for natural order
  * @return Negative, zero or positive per the order
  */
  private final int compareTo(int left, int right, Comparator comparator) {
    if (comparator == null)
      return ((Comparable)this.get(left)).compareTo( this.get(right) );
    else
      return comparator.compare( this.get(left), this.get(right) );
  }

  /*
   * Sorts this list in place and returns it
   */
  public ArrayList<E> sortInPlace() {
    // The copy must be taken first, because set() overwrites positions that later indices still
    // read.
    ArrayList<E> copy = ((ArrayList<E>) super.clone());
    int[] indices = this.sortIntArray();

    // Populate the current array with the copy in sorted order
    int length = indices.length;
    for (int i = 0; i < length; i++) {
        set(i, copy.get( indices[i] ));
    }

    return this;
  }

  /*
   * An array of the sort indices for integers of type Integer
   */
  public Integer[] sortIntegerArray() {
    return sortIntegerArray( null );
  }

  public Integer[] sortIntegerArray(Comparator comparator) {
    int[] indices = this.sortIntArray(comparator);
    int length = indices.length;
    Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++) {
        result[i] = Integer.valueOf( indices[i] );
    }

    return result;
  }

  /*
   * Place into sublists based upon indexOf
   */
  public SortIndexList<SortIndexList<Number>> group() {
    // Element values
    List<E> uniques = new ArrayList<E>();

    // List of indices of each group
    SortIndexList<SortIndexList<Number>> groups = new SortIndexList<SortIndexList<Number>>();

    // Index into the current list
    int count = 0;
    // Iterate through the list
    for (E value : this) {
      // indexOf uses equals and is linear, so grouping is quadratic in size. Groups follow first
      // appearance with 0-based indices; for example, [a,b,a] gives [[0,2],[1]].
      int index = uniques.indexOf(value);
      // Not found
      if ( index < 0 ) {
        index = uniques.size();
        uniques.add(value);
        groups.add( new SortIndexList<Number>() );
      }
      groups.get(index).add( Integer.valueOf(count) );
      count++;
    }

    return groups;
  }

  public int[] toIntArray() {
    int size = this.size();
    int[] result = new int[size];
    for (int i = 0; i < size; i++) {
      // Every element must be a Number, or a ClassCastException is thrown. intValue truncates
      // fractions.
      result[i] = ((Number) get(i)).intValue();
    }
    return result;
  }
}
