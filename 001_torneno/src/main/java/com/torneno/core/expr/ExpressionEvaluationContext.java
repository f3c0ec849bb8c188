package com.torneno.core.expr;

/**
 * What the caller of an evaluation tells the evaluated function about the evaluation, beyond its
 * script context.
 */
public interface ExpressionEvaluationContext {
}
