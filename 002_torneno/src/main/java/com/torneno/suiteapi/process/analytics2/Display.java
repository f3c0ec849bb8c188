package com.torneno.suiteapi.process.analytics2;

/**
 * How a report is shown: its name, its description and the thresholds that mark its values with
 * icons.
 */
public class Display {
  private String name;
  private String description;
  private Threshold[] thresholds;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Threshold[] getThresholds() {
    return thresholds;
  }

  public void setThresholds(Threshold[] thresholds) {
    this.thresholds = thresholds;
  }
}
