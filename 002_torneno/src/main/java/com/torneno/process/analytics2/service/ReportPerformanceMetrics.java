package com.torneno.process.analytics2.service;

/**
 * How long a report ran and how long it may run, in milliseconds.
 */
public class ReportPerformanceMetrics {
  private final double totalTime;
  private final double maximumReportTime;

  public ReportPerformanceMetrics(double totalTime, double maximumReportTime) {
    this.totalTime = totalTime;
    this.maximumReportTime = maximumReportTime;
  }

  public double getTotalTime() {
    return totalTime;
  }

  public double getMaximumReportTime() {
    return maximumReportTime;
  }
}
