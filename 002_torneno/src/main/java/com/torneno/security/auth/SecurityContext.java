package com.torneno.security.auth;

import com.torneno.type.refs.UserRef;

/**
 * Who the current work runs for: the user's name and whether the user is a system administrator.
 */
public interface SecurityContext {
  String getName();

  boolean isSysAdmin();

  /**
   * A reference to the user.
   */
  UserRef getUserRef();
}
