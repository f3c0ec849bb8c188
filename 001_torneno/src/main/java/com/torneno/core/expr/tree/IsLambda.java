package com.torneno.core.expr.tree;

/**
 * A tree that defines a lambda.
 */
public interface IsLambda {}
