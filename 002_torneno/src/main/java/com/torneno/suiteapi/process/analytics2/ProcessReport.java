package com.torneno.suiteapi.process.analytics2;

/**
 * A report of the process analytics engines: its id (that of the document holding it) and how it
 * is shown.
 */
public class ProcessReport {
  private Long id;
  private Display display = new Display();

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
}
