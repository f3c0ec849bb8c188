package com.torneno.core.expr;

/**
 * Declares no methods; extending interfaces such as VisitorAfter define the callbacks.
 */
public interface Visitor {
  // marker interface for tree visitors
}
