package com.torneno.suiteapi.common;

import java.io.Serializable;

/**
 * The answer to a request about several items at once: the results, in the order of the request,
 * and for each a result code (1 when the item was found).
 */
public class ResultList implements Serializable {

  private static final long serialVersionUID = 1L;

  private Object results;
  private Integer[] resultCodes;

  public Object getResults() { return results; }
  public void setResults(Object results) { this.results = results; }

  public Integer[] getResultCodes() { return resultCodes; }
  public void setResultCodes(Integer[] resultCodes) { this.resultCodes = resultCodes; }

  public ResultList() {
  }

  public ResultList(Object results, Integer[] resultCodes) {
    this.results = results;
    this.resultCodes = resultCodes;
  }
}
