/*
 * Lists the kinds of evaluation, each with a human-readable log name, a camel-case metric name, a
 * category and the kind of object its UUID names. Constants built with the three-argument
 * constructor get EvaluationUuidType.UNKNOWN rather than null, so getUuidType never returns null.
 */
package com.torneno.core.evaluationstatus;

/**
 * Enumeration of different relevant evaluation types and their display names.
 */
public enum EvaluationType {
  RECORD_VIEW("record view", "recordView", EvaluationTypeCategory.RECORD, EvaluationUuidType.RECORD_TYPE),
  REPORT("report", "report", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.REPORT),
  START_FORM("start form", "startForm", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.PROCESS_MODEL),
  TASK_FORM("task form", "taskForm", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.PROCESS_MODEL),
  RELATED_ACTION("related action (process start)", "relatedAction", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.PROCESS_MODEL),
  QUICK_TASK("related action (quick task)", "quickTask", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.PROCESS_MODEL),
  PROCESS_NODE("process node", "processNode", EvaluationTypeCategory.PROCESS, EvaluationUuidType.PROCESS_NODE),
  WEB_API("web api", "webAPI", EvaluationTypeCategory.WEB_API, EvaluationUuidType.WEB_API),
  /**
   * The designer, other, unknown, async and message executor constants pass no UUID type and so
   * report UNKNOWN.
   */
  INTERFACE_DESIGNER("interface designer", "interfaceDesigner", EvaluationTypeCategory.INTERFACE_DESIGNER),
  EXPRESSION_RULE_DESIGNER("expression rule designer", "expressionRuleDesigner", EvaluationTypeCategory.OTHER_DESIGNER),
  DESIGNER("designer", "designer", EvaluationTypeCategory.OTHER_DESIGNER),
  RECORD_LIST("record list", "recordList", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.RECORD_TYPE),
  SYNCED_EXPRESSION_BACKED_RECORDS(
      "synced expression backed records",
      "syncedExpressionBackedRecords",
      EvaluationTypeCategory.RECORD,
      EvaluationUuidType.EXPRESSION_RULE
  ),
  PORTALS("portals", "portals", EvaluationTypeCategory.PORTALS, EvaluationUuidType.INTERFACE),
  PORTALS_WEB_API("portals web api", "portalsWebApi", EvaluationTypeCategory.PORTALS, EvaluationUuidType.WEB_API),
  OTHER("other", "other", EvaluationTypeCategory.GENERIC_EVALUATION),
  /**
   * EvaluationIdentifier.from never produces UNKNOWN; endpoints it does not match map to OTHER.
   */
  UNKNOWN("unknown", "unknown", EvaluationTypeCategory.UNCATEGORIZED),
  ASYNC_EVALUATION("async evaluation", "asyncEvaluation", EvaluationTypeCategory.ASYNC_EVALUATION),
  MESSAGE_EXECUTOR("message executor", "messageExecutor", EvaluationTypeCategory.MESSAGE_EXECUTOR),
  INTERFACE_SITE_PAGE("interface site page", "interfaceSitePage", EvaluationTypeCategory.GENERIC_EVALUATION, EvaluationUuidType.INTERFACE);

  /**
   * Written as the evaluation-type column of plugin-tracker log lines through getLogName, so
   * changing a value changes log output.
   */
  private final String logName;
  private final String metricName;
  private final EvaluationTypeCategory category;
  private final EvaluationUuidType uuidType;

  EvaluationType(String logName, String metricName, EvaluationTypeCategory category) {
    this(logName, metricName, category, null);
  }

  EvaluationType(String logName, String metricName, EvaluationTypeCategory category, EvaluationUuidType objectUuidType) {
    this.logName = logName;
    this.metricName = metricName;
    this.category = category;
    // A null from either constructor becomes UNKNOWN; DESIGNER, for example, gets
    // EvaluationUuidType.UNKNOWN.
    this.uuidType = objectUuidType == null ? EvaluationUuidType.UNKNOWN : objectUuidType;
  }

  public String getLogName() {
    return logName;
  }

  public String getMetricName() {
    return metricName;
  }

  public EvaluationTypeCategory getCategory() {
    return category;
  }

  public EvaluationUuidType getUuidType() {
    return uuidType;
  }
}
