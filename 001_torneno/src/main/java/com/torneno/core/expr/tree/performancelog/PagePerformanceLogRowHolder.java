package com.torneno.core.expr.tree.performancelog;

/**
 * Holds the page performance log row until it is logged after the page evaluation.
 */
public final class PagePerformanceLogRowHolder {

  /**
   * Null until a row is set and again after each reset. A null row is skipped when the page is
   * logged.
   */
  private PerformanceLogRow performanceLogRow;

  public void resetPageLogRow() {
    performanceLogRow = null;
  }

  public void setPageLogRow(PerformanceLogRow row) {
    performanceLogRow = row;
  }

  public PerformanceLogRow getPageLogRow() {
    return performanceLogRow;
  }
}
