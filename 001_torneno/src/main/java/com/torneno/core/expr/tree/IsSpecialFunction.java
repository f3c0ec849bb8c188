package com.torneno.core.expr.tree;

/**
 * A tree for a function that the parser builds as its own node rather than as a function call.
 */
public interface IsSpecialFunction {}
