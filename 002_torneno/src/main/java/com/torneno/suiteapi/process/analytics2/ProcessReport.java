package com.torneno.suiteapi.process.analytics2;

/**
 * A report of the process analytics engines: its id (that of the document holding it), how it is
 * shown and what it runs on.
 */
public class ProcessReport {
  private Long id;
  private Display display = new Display();
  private ReportData data;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Display getDisplay() {
    return display;
  }

  public void setDisplay(Display display) {
    this.display = display;
  }

  public ReportData getData() {
    return data;
  }

  public void setData(ReportData data) {
    this.data = data;
  }
}
