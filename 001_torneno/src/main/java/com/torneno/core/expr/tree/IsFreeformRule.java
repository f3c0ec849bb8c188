package com.torneno.core.expr.tree;

/**
 * A tree that calls a rule defined by an expression.
 */
public interface IsFreeformRule {}
