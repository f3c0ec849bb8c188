/*
 * Implements GroupService, keeping the security context provider injected through its constructor
 * in a final field.
 */
package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;

public class GroupServiceImpl implements GroupService {
  private final SecurityContextProvider securityContextProvider;

  public GroupServiceImpl(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
