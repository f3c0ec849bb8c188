package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Value;

/**
 * A tree that stands for a value written literally in the expression.
 */
public interface IsLiteral {

  Value getValue();
}
