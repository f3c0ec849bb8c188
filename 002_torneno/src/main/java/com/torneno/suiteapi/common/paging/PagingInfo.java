package com.torneno.suiteapi.common.paging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Which page of rows to return: the index of the first row (zero-based), how many rows (-1 for
 * all), and the sorts to apply in order.
 */
public class PagingInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "PagingInfo");

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize) {
    this(startIndex, batchSize, (List<SortInfo>) null);
  }

  /**
   * A page sorted by one sort, or not sorted when it is null.
   */
  public PagingInfo(int startIndex, int batchSize, SortInfo sort) {
    this(startIndex, batchSize, sort == null ? null : Collections.singletonList(sort));
  }

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort == null ? new ArrayList<SortInfo>() : new ArrayList<SortInfo>(sort);
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  /**
   * The sorts, in order; empty when the rows are not sorted.
   */
  public List<SortInfo> getSort() {
    return sort;
  }

  /**
   * The same page with the start index counted from one, as reports count rows.
   */
  public PagingInfo toOneBased() {
    return new PagingInfo(startIndex + 1, batchSize, sort);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PagingInfo)) {
      return false;
    }
    PagingInfo other = (PagingInfo) o;
    return startIndex == other.startIndex && batchSize == other.batchSize && sort.equals(other.sort);
  }

  @Override
  public int hashCode() {
    return (startIndex * 31 + batchSize) * 31 + sort.hashCode();
  }

  @Override
  public String toString() {
    return "PagingInfo[startIndex=" + startIndex + ", batchSize=" + batchSize + ", sort=" + sort + "]";
  }
}
