package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;

/**
 * Binds the ids of the engine's objects to the ids of their rows in the relational database, for
 * the user of the security context.
 */
public class KdbRdbmsIdBinder {
  private final SecurityContextProvider securityContextProvider;

  public KdbRdbmsIdBinder(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
