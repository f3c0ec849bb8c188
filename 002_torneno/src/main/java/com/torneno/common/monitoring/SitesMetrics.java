/*
 * Turns a SitesStats snapshot into a CSV row of site and page counts. SitesColumn lists the
 * columns in order. Layout builds its header from a leading Timestamp label followed by each
 * column name, and it turns CsvLayout's own timestamp on. getStatsAsList returns only the counts,
 * one per SitesColumn in declaration order.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;
import com.torneno.sites.SitesStats;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains constants and methods for tracking Sites statistics.
 */
public final class SitesMetrics {

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private SitesMetrics() {}

  public enum SitesColumn {
    TOTAL_SITES ("Number of Sites"),
    TOTAL_SITE_PAGES ("Number of Site Pages"),
    TASK_REPORT_PAGES ("Number of Task Report Pages"),
    ACTION_PAGES ("Number of Action Pages"),
    EXPRESSION_TITLE ("Number of Pages with Titles Configured via Expression"),
    EXPRESSION_VISIBILITY ("Number of Pages with Visibility Configured via Expression"),
    RECORD_LIST_PAGES ("Number of Record List Pages");

    private String label;

    SitesColumn(String label) {
      this.label = label;
    }

    public String getColumnName() {
      return label;
    }
  }

  public static class Layout extends CsvLayout {
    public Layout() {
      super();
      List<String> columns = new ArrayList<>();
      // getStatsAsList supplies no value for this header; the timestamp comes from
      // setAddTimestamp(true) below.
      columns.add("Timestamp");

      for (SitesColumn column : SitesColumn.values()) {
        columns.add(column.getColumnName());
      }
      // The names are joined with plain commas, so a label must not contain a comma or the headers
      // would shift.
      setColumnNames(StringUtils.join(columns, ","));
      setAddTimestamp(true);
    }
  }

  public static List<Object> getStatsAsList(SitesStats stats) {
    List<Object> dataList = new ArrayList<>();
    for (SitesColumn column : SitesColumn.values()) {
      // The order follows SitesColumn.values(), so a row has 7 cells matching the 7 headers after
      // Timestamp.
      dataList.add(getDataForColumn(stats, column));
    }
    return dataList;
  }

  private static Object getDataForColumn(SitesStats stats, SitesColumn column) {
    switch (column) {
      case TOTAL_SITES:
        return stats.getNumberOfSites();
      case TOTAL_SITE_PAGES:
        return stats.getNumberOfSitePages();
      case TASK_REPORT_PAGES:
        return stats.getNumberOfTaskReportPages();
      case ACTION_PAGES:
        return stats.getNumberOfActionPages();
      case EXPRESSION_TITLE:
        return stats.getNumberOfTitleExpressionPages();
      case EXPRESSION_VISIBILITY:
        return stats.getNumberOfVisibilityExpressionPages();
      case RECORD_LIST_PAGES:
        return stats.getNumberOfRecordListPages();
    }
    // Reached only when a SitesColumn has no case above; that cell would then be null.
    return null;
  }

}
