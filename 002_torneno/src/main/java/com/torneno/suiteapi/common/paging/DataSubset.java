package com.torneno.suiteapi.common.paging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * One page of a larger result: the page's rows and their identifiers, where the page starts, how
 * many rows were asked for, the sorts used, and how many rows the whole result has (-1 when not
 * counted). Subclasses hold the rows; the constructor hands them over through setData and
 * setIdentifiers.
 */
public abstract class DataSubset<T, I> implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DataSubset");

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;
  private final int totalCount;

  protected DataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<T> data, List<I> identifiers) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort == null ? new ArrayList<SortInfo>() : sort;
    this.totalCount = totalCount;
    setData(data);
    setIdentifiers(identifiers);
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

  public int getTotalCount() {
    return totalCount;
  }

  public abstract List<T> getData();

  public abstract List<I> getIdentifiers();

  protected void setData(List<T> data) {
  }

  protected void setIdentifiers(List<I> identifiers) {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[startIndex=" + startIndex + ", batchSize=" + batchSize + ", sort=" + sort +
        ", totalCount=" + totalCount + ", data=" + getData() + "]";
  }
}
