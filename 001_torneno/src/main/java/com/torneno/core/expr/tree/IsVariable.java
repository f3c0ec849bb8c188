package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;

/**
 * A tree that reads a variable.
 */
public interface IsVariable {

  Id getId();
}
