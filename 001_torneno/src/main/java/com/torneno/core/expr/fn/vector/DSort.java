package com.torneno.core.expr.fn.vector;

/**
 * Sorts the values of all arguments together in descending order: the ascending order of
 * {@link ASort}, reversed.
 */
public class DSort extends ASort {

  public static final String FN_NAME = "dsort";

  @Override
  protected int[] sorted(int[] indices) {
    int n = indices.length;
    int[] reversed = new int[n];
    for (int i = 0; i < n; i++) {
      reversed[i] = indices[n - 1 - i];
    }
    return reversed;
  }
}
