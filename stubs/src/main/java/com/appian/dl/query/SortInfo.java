package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.SortInfo).
 */
public class SortInfo {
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
}
