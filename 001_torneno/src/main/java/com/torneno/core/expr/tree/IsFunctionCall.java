package com.torneno.core.expr.tree;

/**
 * A tree that calls a function or a rule by name.
 */
public interface IsFunctionCall {}
