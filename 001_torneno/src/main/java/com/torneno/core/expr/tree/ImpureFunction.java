package com.torneno.core.expr.tree;

/**
 * A function whose result may differ between calls with the same arguments (the time, a random number), so its results are not cached.
 */
public interface ImpureFunction {}
