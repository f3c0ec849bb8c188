package com.torneno.core.expr.tree;

/**
 * A function tree that may be called with only some of its arguments, giving a partial function.
 */
public interface SupportsProjection {}
