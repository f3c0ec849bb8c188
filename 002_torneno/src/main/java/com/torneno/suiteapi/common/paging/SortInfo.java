/*
 * Immutable sort key holding a field name and a direction, kept in the sort lists of PagingInfo
 * and DataSubset. Equality and the hash both use the field and the direction, so two sort lists
 * holding equal keys in the same order are equal.
 */
package com.torneno.suiteapi.common.paging;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * How to sort the rows of a page: by a field, ascending or descending.
 */
public class SortInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "SortInfo");

  private final String field;
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SortInfo)) {
      return false;
    }
    SortInfo other = (SortInfo) o;
    // A null field equals only another null field.
    return ascending == other.ascending && (field == null ? other.field == null : field.equals(other.field));
  }

  @Override
  public int hashCode() {
    // A null field hashes as 0, so a null field sorted ascending hashes to 1.
    return (field == null ? 0 : field.hashCode()) * 31 + (ascending ? 1 : 0);
  }

  @Override
  public String toString() {
    return "SortInfo[field=" + field + ", ascending=" + ascending + "]";
  }
}
