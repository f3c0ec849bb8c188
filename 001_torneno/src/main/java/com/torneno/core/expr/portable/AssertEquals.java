package com.torneno.core.expr.portable;

/**
 * Data that compares itself against another object for tests, naming in the failure the path at
 * which the two differ.
 */
public interface AssertEquals {
  /**
   * @param other the object to compare with
   * @param path where this object lies within the value being compared, for the failure message
   * @throws AssertionException when the two differ
   */
  void assertEquals(Object other, String path);
}
