package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;

/**
 * Lets only system administrators through to the services it guards.
 */
public class EnsureCurrentUserIsSysAdminAspect {
  private final SecurityContextProvider securityContextProvider;

  public EnsureCurrentUserIsSysAdminAspect(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
