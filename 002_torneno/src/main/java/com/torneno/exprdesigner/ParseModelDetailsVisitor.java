package com.torneno.exprdesigner;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

/**
 * Computes the custom details of each parse model node while the model is built: it is given the
 * node's details and returns the details to keep.
 */
public interface ParseModelDetailsVisitor {

  Value<Dictionary> visit(Value<Dictionary> nodeDetails);
}
