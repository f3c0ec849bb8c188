package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.LocalObject;

/**
 * What a report runs on and returns: its columns, the kind of context it needs and the context it
 * is given, its base filters, and the page of rows to return (zero-based start index, batch size,
 * the local id of the column to sort by and the sort order of suiteapi.common.Constants).
 */
public class ReportData {
  private Column[] columns = new Column[0];
  private int contextType;
  private LocalObject[] context;
  private Filter[] baseFilters = new Filter[0];
  private int startIndex;
  private int batchSize = -1;
  private int sortColumnLocalId = -1;
  private int sortOrder;

  public Column[] getColumns() {
    return columns;
  }

  public void setColumns(Column[] columns) {
    this.columns = columns;
  }

  /**
   * The column with the string id, or null when the report has none.
   */
  public Column getColumnByStringId(String stringId) {
    for (Column column : columns) {
      if (stringId.equals(column.getStringId())) {
        return column;
      }
    }
    return null;
  }

  /**
   * The column with the local id, or null when the report has none.
   */
  public Column getColumnByLocalId(int localId) {
    for (Column column : columns) {
      if (column.getLocalId() == localId) {
        return column;
      }
    }
    return null;
  }

  public int getContextType() {
    return contextType;
  }

  public void setContextType(int contextType) {
    this.contextType = contextType;
  }

  public LocalObject[] getContext() {
    return context;
  }

  public void setContext(LocalObject[] context) {
    this.context = context;
  }

  public Filter[] getBaseFilters() {
    return baseFilters;
  }

  public void setBaseFilters(Filter[] baseFilters) {
    this.baseFilters = baseFilters;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  /**
   * How many rows to return; -1 for all.
   */
  public int getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  /**
   * The local id of the column to sort by; -1 when the rows are not sorted.
   */
  public int getSortColumnLocalId() {
    return sortColumnLocalId;
  }

  public void setSortColumnLocalId(int sortColumnLocalId) {
    this.sortColumnLocalId = sortColumnLocalId;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }
}
