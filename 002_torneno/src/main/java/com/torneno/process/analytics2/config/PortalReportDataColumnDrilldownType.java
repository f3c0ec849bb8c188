package com.torneno.process.analytics2.config;

/**
 * What the values of a report column open when followed, each kind known in the report by its
 * drill path.
 */
public enum PortalReportDataColumnDrilldownType {
  PROCESS("process"),
  PROCESS_MODEL("processModel"),
  TASK("task"),
  USER("user"),
  GROUP("group"),
  DOCUMENT("document"),
  FOLDER("folder");

  private final String drillPath;

  private PortalReportDataColumnDrilldownType(String drillPath) {
    this.drillPath = drillPath;
  }

  public String getDrillPath() {
    return drillPath;
  }

  /**
   * The kind with the drill path, or null when none has it.
   */
  public static PortalReportDataColumnDrilldownType getColumnDrillDownTypeFromDrillPath(String drillPath) {
    for (PortalReportDataColumnDrilldownType type : values()) {
      if (type.drillPath.equals(drillPath)) {
        return type;
      }
    }
    return null;
  }
}
