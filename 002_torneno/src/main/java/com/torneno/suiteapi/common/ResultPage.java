package com.torneno.suiteapi.common;

import java.io.Serializable;

/**
 * One page of results, with the number of results available in all pages.
 */
public class ResultPage implements Serializable {
  private static final long serialVersionUID = 1L;

  private Object[] results;
  private int availableItems;

  public ResultPage() {
  }

  public ResultPage(Object[] results, int availableItems) {
    this.results = results;
    this.availableItems = availableItems;
  }

  public Object[] getResults() {
    return results;
  }

  public void setResults(Object[] results) {
    this.results = results;
  }

  /**
   * The number of results on this page.
   */
  public int getNumResults() {
    return results == null ? 0 : results.length;
  }

  public int getAvailableItems() {
    return availableItems;
  }

  public void setAvailableItems(int availableItems) {
    this.availableItems = availableItems;
  }
}
