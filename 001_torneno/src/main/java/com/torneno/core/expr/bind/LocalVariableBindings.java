/*
 * A local-variable scope that resolves only local-domain or default-domain ids itself, and sends
 * every other lookup to getFromParent.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.PlaceholderFuture;

/**
 * A set of local variable bindings.
 */
public class LocalVariableBindings extends AppianBindings {
  public LocalVariableBindings(Id inputKey, PlaceholderFuture<Value> placeholderFuture) {
    super(inputKey, placeholderFuture);
  }

  @Override
  protected boolean skipResolve(final boolean crossedContextBoundary, Id id) {
    // Once a context boundary has been crossed, even local ids skip this scope.
    return crossedContextBoundary || !id.isDomainOrDefault(Domain.LOCAL);
  }
}
