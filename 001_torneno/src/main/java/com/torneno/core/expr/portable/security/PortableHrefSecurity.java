package com.torneno.core.expr.portable.security;

/**
 * Decides whether a link target is safe to hand to a client.
 */
public interface PortableHrefSecurity {

  /**
   * @return true when the href may be used as a safe URI
   */
  boolean testHref(String href);
}
