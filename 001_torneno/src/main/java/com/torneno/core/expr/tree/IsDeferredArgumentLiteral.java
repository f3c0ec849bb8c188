package com.torneno.core.expr.tree;

/**
 * A tree that holds an argument passed without being evaluated yet.
 */
public interface IsDeferredArgumentLiteral {}
