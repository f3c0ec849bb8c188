package com.torneno.process.analytics2.config;

/**
 * A name under which a report is found, such as "##!active_tasks", and the id of the report.
 */
public class Alias {
  private String name;
  private Long reportId;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getReportId() {
    return reportId;
  }

  public void setReportId(Long reportId) {
    this.reportId = reportId;
  }
}
