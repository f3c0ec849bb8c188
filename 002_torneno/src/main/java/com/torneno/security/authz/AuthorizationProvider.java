package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;

/**
 * Decides whether a user may run an action of a target (such as "struts" or "uri-filter").
 */
public interface AuthorizationProvider {
  /**
   * @throws AuthorizationException when the user may not run the action
   */
  void authorize(SecurityContext securityContext, String targetName, String actionName) throws AuthorizationException;
}
