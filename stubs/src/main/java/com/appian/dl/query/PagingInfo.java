package com.appian.dl.query;

import java.util.List;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.PagingInfo): the first row
 * (from 0), the number of rows (-1 for all) and the sort.
 */
public class PagingInfo {
  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }
}
