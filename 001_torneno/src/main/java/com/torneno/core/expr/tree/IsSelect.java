package com.torneno.core.expr.tree;

/**
 * A tree that selects from a value by index or field.
 */
public interface IsSelect {}
