package com.torneno.record.ui;

/**
 * Evaluates the expressions of record types.
 */
public interface RecordExpressionEvaluator {
}
