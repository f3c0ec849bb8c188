package com.torneno.security.changelog;

import com.torneno.security.auth.SecurityContextProvider;

/**
 * Records the changes made to the security of objects, with the user who made them.
 */
public class SecurityAuditLogger {
  private final SecurityContextProvider securityContextProvider;

  public SecurityAuditLogger(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
