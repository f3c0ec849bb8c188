package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;

/**
 * Lets system administrators run every action that asks for authorization and refuses it to all
 * other users.
 */
public class AppianAuthorizationProvider implements AuthorizationProvider {
  @Override
  public void authorize(SecurityContext securityContext, String targetName, String actionName) throws AuthorizationException {
    if (securityContext == null || !securityContext.isSysAdmin()) {
      throw new AuthorizationException("The user " + (securityContext == null ? null : securityContext.getName()) +
          " may not run the " + targetName + " action " + actionName);
    }
  }
}
