/*
 * Defines the CSV layout for design error log lines: seven column headers, taken from an enum in
 * declaration order, are handed to the shared CsvLayout.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.google.common.collect.ImmutableList;

public class DesignErrorLayout extends CsvLayout {

  public enum DesignErrorLogColumn {
    TIMESTAMP("Timestamp"),
    USERNAME("Username"),
    OBJECT_NAME("Design Object Name"),
    OBJECT_TYPE("Design Object Type"),
    APPLICATION_NAME("Application Name"),
    ERROR_CODE("Error Code"),
    ERROR_MESSAGE("Error Message");

    private final String columnHeader;

    private DesignErrorLogColumn(String columnHeader) {
      this.columnHeader = columnHeader;
    }

    public String getColumnHeader() {
      return columnHeader;
    }
  }

  /**
   * After Timestamp, the six headers follow the order of the values DesignErrorLogger writes for
   * each error, from username to error message, so reordering them here alone would shift columns.
   */
  public static final ImmutableList<String> CSV_HEADERS = ImmutableList.<String>builder()
      .add(DesignErrorLogColumn.TIMESTAMP.getColumnHeader())
      .add(DesignErrorLogColumn.USERNAME.getColumnHeader())
      .add(DesignErrorLogColumn.OBJECT_NAME.getColumnHeader())
      .add(DesignErrorLogColumn.OBJECT_TYPE.getColumnHeader())
      .add(DesignErrorLogColumn.APPLICATION_NAME.getColumnHeader())
      .add(DesignErrorLogColumn.ERROR_CODE.getColumnHeader())
      .add(DesignErrorLogColumn.ERROR_MESSAGE.getColumnHeader())
      .build();

  public DesignErrorLayout() {
    super(CSV_HEADERS, true);
  }
}
