/*
 * Names what kind of object an evaluation's UUID refers to, pairing a display name with the
 * tracing tag under which that UUID is recorded.
 */
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;

/**
 * Enumeration of the different type strings associated with the UUID for the object being evaluated.
 */
public enum EvaluationUuidType {
  RECORD_TYPE("Record Type", AllowedSailFrameworkStringTags.recordTypeUuid),
  REPORT("Report", AllowedSailFrameworkStringTags.reportUuid),
  PROCESS_MODEL("Process Model", AllowedSailFrameworkStringTags.processModelUuid),
  WEB_API("Web API", AllowedSailFrameworkStringTags.webApiUuid),
  EXPRESSION_RULE("Expression Rule", AllowedSailFrameworkStringTags.ruleUuid),
  PROCESS_NODE("Process Node", AllowedSailFrameworkStringTags.processNodeUuid),
  INTERFACE("Interface", AllowedSailFrameworkStringTags.interfaceUuid),
  MESSAGE_EXECUTOR("Message Executor", AllowedSailFrameworkStringTags.messageExecutorUuid),
  UNKNOWN("Unknown", AllowedSailFrameworkStringTags.unknownUuid);

  private String displayName;
  private AllowedSailFrameworkStringTags spanTag;

  private EvaluationUuidType(String displayName, AllowedSailFrameworkStringTags spanTag) {
    this.displayName = displayName;
    this.spanTag = spanTag;
  }
  /**
   * Returns the display name, so string concatenation and logging show text such as Record Type.
   * name() still gives RECORD_TYPE, so use that for lookups through valueOf.
   */
  @Override
  public String toString() {
    return this.displayName;
  }

  public AllowedSailFrameworkStringTags getSpanTag() {
    return this.spanTag;
  }
}
