package com.torneno.process.analytics2.service;

import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of the rows a report returned: each row's cells keyed by cell name, each row's
 * identifier (in the same order), how many rows the report matched in all, and how long it ran.
 * An empty page matched no rows.
 */
public class ReportResultPageRows {
  private List<Map<String, TypedValue>> results = new ArrayList<Map<String, TypedValue>>();
  private Object[] identifiers = new Object[0];
  private int totalCount;
  private boolean maximumReportTimeExceeded;
  private ReportPerformanceMetrics performanceMetrics;

  /**
   * The rows of the page, or null when only the total count was asked for.
   */
  public List<Map<String, TypedValue>> getResults() {
    return results;
  }

  public void setResults(List<Map<String, TypedValue>> results) {
    this.results = results;
  }

  public Object[] getIdentifiers() {
    return identifiers;
  }

  public void setIdentifiers(Object[] identifiers) {
    this.identifiers = identifiers;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * Whether the report was stopped for running longer than it may.
   */
  public boolean isMaximumReportTimeExceeded() {
    return maximumReportTimeExceeded;
  }

  public void setMaximumReportTimeExceeded(boolean maximumReportTimeExceeded) {
    this.maximumReportTimeExceeded = maximumReportTimeExceeded;
  }

  /**
   * How long the report ran, or null when it was not measured.
   */
  public ReportPerformanceMetrics getPerformanceMetrics() {
    return performanceMetrics;
  }

  public void setPerformanceMetrics(ReportPerformanceMetrics performanceMetrics) {
    this.performanceMetrics = performanceMetrics;
  }
}
