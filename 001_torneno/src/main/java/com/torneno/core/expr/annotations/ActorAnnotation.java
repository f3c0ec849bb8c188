/*
 * Enumerates the annotation names, and each constant holds the exact key string that getKey
 * returns. Keys are mostly the constant name in camel case. Lookups that match on text must use
 * the key, not the constant name.
 */
package com.torneno.core.expr.annotations;

public enum ActorAnnotation {
  CLEANUP("cleanup"),
  CREATOR("creator"),
  DESIGNER("designer"),
  OWNER("owner"),
  VERSION("version"),
  PUBLIC("public"),
  LOCAL("local"),
  PROCESS("process"),
  TIMEZONE("timezone"),
  TARGET_COMPLETION("targetCompletion"),
  EMAIL_FOLDER("emailFolder"),
  EVENT_RECEIVER("eventReceiver"),
  TASK("task"),
  RUN_AS_DESIGNER("runAsDesigner"),
  START("start"),
  TARGET_LAG_DAYS("targetLagDays"),
  TARGET_COMPLETION_DAYS("targetCompletionDays"),
  NAME("name"),
  END("end"),
  TERMINATE("terminate"),
  CANVAS("canvas"),
  NOTIFY_ASSIGNED_USERS("notifyAssignedUsers"),
  QUICK_TASK("quickTask"),
  ON_CREATE("onCreate"),
  ON_COMPLETE("onComplete"),
  ALLOWS_BACK("allowsBack"),
  REFRESH_DEFAULT_VALUES("refreshDefaultValues"),
  SNAPSHOT("snapshot"),
  ARV("arv"),
  SAVE_INTO("saveInto"),
  TYPE("type"),
  INT("int"),
  STRING("string"),
  DOUBLE("double"),
  BOOLEAN("boolean"),
  RATIONAL("rational"),
  LOCALE_STRING("localeString"),
  TIMESTAMP("timestamp"),
  FRIENDLY_NAME("friendlyName"),
  DESCRIPTION("description"),
  REQUIRED("required"),
  SCOPE("scope"),
  CONFLICT_WHOLE("conflictWhole"),
  CONFLICT_PIECEMEAL("conflictPiecemeal"),
  LOOP_HEAD("loopHead"),
  /**
   * This key is "chain" rather than "chained", so a match on the constant name would miss it.
   */
  CHAINED("chain"),
  OVERRIDE_ASSIGNMENT("overrideAssignment"),
  SYNCHRONIZE_DATA("synchronizeData"),
  LABEL("label"),
  PRIORITY("priority"),
  DECLARE("declare"),
  LOG_CHANGES("logChanges"),
  DEFAULT("default"),
  EXPORT("export"),
  ENABLE_ACTOR_TIMEOUT("enableActorTimeout"),
  TIMEOUT("timeout"),
  NOTIFICATION_SETTINGS("notificationSettings"),
  RECURRING("recurring");

  /**
   * The key is assigned only in the constructor, and nothing else in the enum changes it.
   */
  private String key;

  ActorAnnotation(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
