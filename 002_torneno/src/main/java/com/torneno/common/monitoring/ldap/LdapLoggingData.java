package com.torneno.common.monitoring.ldap;

import com.torneno.common.monitoring.LoggingData;

/**
 * Record of one operation against an LDAP server, such as an authentication, with its user, its
 * time and whether the user was authenticated.
 */
public class LdapLoggingData extends LoggingData {
  private final String operation;
  private final String username;
  private final boolean authSuccessful;

  public LdapLoggingData(String operation, String username, long executionTimeInMs, boolean authSuccessful) {
    super(executionTimeInMs);
    this.operation = operation;
    this.username = username;
    this.authSuccessful = authSuccessful;
  }

  public String getOperation() {
    return operation;
  }

  public String getUsername() {
    return username;
  }

  public long getExecutionTimeInMs() {
    return getTotalTime();
  }

  public boolean isAuthSuccessful() {
    return authSuccessful;
  }
}
