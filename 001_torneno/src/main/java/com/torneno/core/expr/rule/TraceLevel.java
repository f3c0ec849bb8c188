package com.torneno.core.expr.rule;

/**
 * When the evaluation of a rule is recorded as a span of the trace: never, only while debug
 * tracing is enabled, or always. The rule's metadata names the level.
 */
public enum TraceLevel {
  OFF,
  DEBUG,
  ALWAYS
}
