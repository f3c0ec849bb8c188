/*
 * Sets up a CSV layout that uses QueryLogData's column headers and adds no timestamp.
 */
package com.torneno.common.lucene;

import com.torneno.common.logging.CsvLayout;

public class QueryLogCsvLayout extends CsvLayout {
  public QueryLogCsvLayout() {
    setColumnNamesList(QueryLogData.CSV_HEADERS);
    setAddTimestamp(false);
  }
}
