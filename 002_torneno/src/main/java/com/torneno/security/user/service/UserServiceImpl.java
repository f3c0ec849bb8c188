package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;

/**
 * The users of the system, read for the user of the security context.
 */
public class UserServiceImpl implements UserService {
  private final SecurityContextProvider securityContextProvider;

  public UserServiceImpl(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }
}
