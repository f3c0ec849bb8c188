/*
 * Declares the permitted string tag names for tracing as plain constants with no fields, so each
 * one is told apart only by its name and ordinal.
 */
package com.torneno.core.expr.tracing;

public enum AllowedSailFrameworkStringTags {
  externalPluginFunctionName,
  environment,
  ruleUuid,
  threadName,
  interfaceUuid,
  recordViewStub,
  recordInstanceId,
  processId,
  processModelUuid,
  processNodeUuid,
  recordTypeUuid,
  reportUuid,
  systemRuleName,
  taskId,
  portalName,
  performanceLogName,
  uiSourceType,
  unknownUuid,
  webApiUuid,
  messageExecutorUuid
}
