package com.torneno.webapi;

import java.io.Serializable;

/**
 * Counts of the web APIs and their versions, as the web API metrics log reports them.
 */
public class WebApiStats implements Serializable {

  private static final long serialVersionUID = 1L;

  private long totalCount;
  private long totalVersionCount;
  private long maxVersions;

  public long getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(long totalCount) {
    this.totalCount = totalCount;
  }

  public long getTotalVersionCount() {
    return totalVersionCount;
  }

  public void setTotalVersionCount(long totalVersionCount) {
    this.totalVersionCount = totalVersionCount;
  }

  public long getMaxVersions() {
    return maxVersions;
  }

  public void setMaxVersions(long maxVersions) {
    this.maxVersions = maxVersions;
  }
}
