package com.torneno.ag;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * A page of query results together with the identifier of each result, in the same order, and the
 * paging that selected the page.
 */
public class ResultPageWithIdentifiers extends ResultPage {

  private String[] identifiers = new String[0];
  private PagingInfo pagingInfo;

  public String[] getIdentifiers() {
    return identifiers;
  }

  public void setIdentifiers(String[] identifiers) {
    this.identifiers = identifiers;
  }

  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  public void setPagingInfo(PagingInfo pagingInfo) {
    this.pagingInfo = pagingInfo;
  }
}
