package com.torneno.core.expr.fn.vector;

/**
 * Returns the positions of the elements in descending sorted order: the positions of
 * {@link ASortIndices}, reversed.
 */
public class DSortIndices extends ASortIndices {

  public static final String FN_NAME = "dsortindices";

  @Override
  protected Integer[] sorted(Integer[] indices) {
    int n = indices.length;
    Integer[] reversed = new Integer[n];
    for (int i = 0; i < n; i++) {
      reversed[i] = indices[n - 1 - i];
    }
    return reversed;
  }
}
