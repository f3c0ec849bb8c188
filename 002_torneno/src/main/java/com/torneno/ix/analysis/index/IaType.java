package com.torneno.ix.analysis.index;

/**
 * The kinds of design objects the impact analysis relates to each other.
 */
public enum IaType {
  APPLICATION("Application"),
  DATA_STORE("Data Store"),
  DATA_TYPE("Data Type"),
  FREEFORM_RULE("Rule"),
  PROCESS_MODEL("Process Model"),
  RECORD_TYPE("Record Type"),
  TASK_REPORT("Task Report"),
  TEMPO_REPORT("Tempo Report"),
  WEB_API("Web API");

  private final String name;

  IaType(String name) {
    this.name = name;
  }

  /**
   * The name of the kind as users read it.
   */
  public String getName() {
    return name;
  }
}
