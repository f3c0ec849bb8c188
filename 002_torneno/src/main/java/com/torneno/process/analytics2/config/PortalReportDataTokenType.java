package com.torneno.process.analytics2.config;

/**
 * How the values of a report column are formatted, each kind known in the report by the name of
 * its format token.
 */
public enum PortalReportDataTokenType {
  TEXT("text"),
  NUMBER("number"),
  DATE("date"),
  DATE_TIME("datetime"),
  TIME("time"),
  BOOLEAN("boolean"),
  USER("user"),
  GROUP("group"),
  USER_OR_GROUP("userOrGroup"),
  DOCUMENT("document"),
  FOLDER("folder"),
  PROCESS("process"),
  PROCESS_MODEL("processModel"),
  TASK("task");

  private final String tokenName;

  private PortalReportDataTokenType(String tokenName) {
    this.tokenName = tokenName;
  }

  public String getTokenName() {
    return tokenName;
  }

  /**
   * The kind whose format token has the name, or null when none has it.
   */
  public static PortalReportDataTokenType getDataTokenTypeFromTokenName(String tokenName) {
    for (PortalReportDataTokenType type : values()) {
      if (type.tokenName.equals(tokenName)) {
        return type;
      }
    }
    return null;
  }
}
