package com.torneno.security.auth;

/**
 * Gives the security context of the current work.
 */
public interface SecurityContextProvider {
  SecurityContext get();
}
