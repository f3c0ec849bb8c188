/*
 * Discovery bindings whose informParent answers false; otherwise it behaves as the base class with
 * the same root, session, parent and default domain.
 */
package com.torneno.core.expr.discovery;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.common.Session;

final class NonDelegatingDiscoveryBindings
    extends DiscoveryBindings
{
  NonDelegatingDiscoveryBindings(
      DiscoveryBindings rootDiscoveryBindings,
      Session session,
      DiscoveryBindings parent,
      Domain defaultDomain) {
    super(rootDiscoveryBindings, session, parent, defaultDomain);
  }

  @Override
  boolean informParent() {
    return false;
  }
}
