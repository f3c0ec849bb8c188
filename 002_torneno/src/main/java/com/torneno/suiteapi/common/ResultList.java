package com.torneno.suiteapi.common;

import java.io.Serializable;

/**
 * The answer to a request about several items at once: the results, in the order of the request,
 * and for each a result code (1 when the item was found).
 */
public class ResultList implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Object results;
  private final Integer[] resultCodes;

  public ResultList(Object results, Integer[] resultCodes) {
    this.results = results;
    this.resultCodes = resultCodes;
  }

  public Object getResults() { return results; }

  public Integer[] getResultCodes() { return resultCodes; }
}
