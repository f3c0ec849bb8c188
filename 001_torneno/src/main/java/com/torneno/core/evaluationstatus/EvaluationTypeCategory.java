package com.torneno.core.evaluationstatus;

/**
 * The broad kind of an evaluation, under which evaluation types are grouped for reporting.
 */
public enum EvaluationTypeCategory {
  RECORD,
  GENERIC_EVALUATION,
  PROCESS,
  WEB_API,
  INTERFACE_DESIGNER,
  OTHER_DESIGNER,
  PORTALS,
  UNCATEGORIZED,
  ASYNC_EVALUATION,
  MESSAGE_EXECUTOR
}
