package com.torneno.ag;

import com.torneno.suiteapi.common.ResultPage;

/**
 * A page of query results together with the identifier of each result, in the same order.
 */
public class ResultPageWithIdentifiers extends ResultPage {

  private String[] identifiers = new String[0];

  public String[] getIdentifiers() {
    return identifiers;
  }

  public void setIdentifiers(String[] identifiers) {
    this.identifiers = identifiers;
  }
}
