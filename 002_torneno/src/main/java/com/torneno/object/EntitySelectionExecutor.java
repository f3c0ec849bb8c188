/*
 * Holds the security UserService passed to its constructor, with no other members.
 */
package com.torneno.object;

import com.torneno.security.user.service.UserService;

public class EntitySelectionExecutor {
  private final UserService securityUserService;

  public EntitySelectionExecutor(UserService securityUserService) {
    this.securityUserService = securityUserService;
  }
}
