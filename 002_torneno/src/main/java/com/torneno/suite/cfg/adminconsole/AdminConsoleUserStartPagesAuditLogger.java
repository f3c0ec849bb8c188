/*
 * Like AdminConsoleAuditLogger, takes a SecurityContextProvider at construction and holds it in a
 * final field.
 */
package com.torneno.suite.cfg.adminconsole;

import com.torneno.security.auth.SecurityContextProvider;

public class AdminConsoleUserStartPagesAuditLogger {
  private final SecurityContextProvider securityContextProvider;

  public AdminConsoleUserStartPagesAuditLogger(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
