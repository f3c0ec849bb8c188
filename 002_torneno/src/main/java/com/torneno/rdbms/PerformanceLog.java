package com.torneno.rdbms;

/**
 * Performance logging of data store operations.
 */
public final class PerformanceLog {

  /**
   * The kinds of operation run against a data store.
   */
  public enum OpType {
    QUERY,
    WRITE,
    VERIFY,
    DELETE,
    SQL
  }

  private PerformanceLog() {
  }
}
