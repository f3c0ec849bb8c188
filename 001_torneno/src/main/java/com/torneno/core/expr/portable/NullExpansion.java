package com.torneno.core.expr.portable;

/**
 * What an insert does with a null value it inserts into.
 */
public enum NullExpansion {
  /**
   * The null value stays a null scalar and the insert works on it as it is.
   */
  NULL,
  /**
   * A null non-record value first becomes an empty list shaped by the inserted value.
   */
  EMPTY_LIST
}
