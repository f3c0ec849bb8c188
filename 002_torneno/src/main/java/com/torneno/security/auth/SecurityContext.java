package com.torneno.security.auth;

/**
 * Who the current work runs for: the user's name and whether the user is a system administrator.
 */
public interface SecurityContext {
  String getName();

  boolean isSysAdmin();
}
