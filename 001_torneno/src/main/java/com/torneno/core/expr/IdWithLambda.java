package com.torneno.core.expr;

/**
 * An id that refers to a lambda rather than to a named function or rule.
 */
public interface IdWithLambda {

  LambdaEvaluable getLambda();
}
