package com.torneno.suite.cfg.adminconsole;

import com.torneno.security.auth.SecurityContextProvider;

/**
 * Records the changes made in the administration console, with the user who made them.
 */
public class AdminConsoleAuditLogger {
  private final SecurityContextProvider securityContextProvider;

  public AdminConsoleAuditLogger(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
