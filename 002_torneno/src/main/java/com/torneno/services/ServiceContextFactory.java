package com.torneno.services;

import com.torneno.asl3.servicefw.connect.ASLIdentity;

/**
 * Creates service contexts: the context of the system administrator, whom server-side work runs
 * as, and contexts of named users.
 */
public final class ServiceContextFactory {
  public static final String ADMIN_USERNAME = "administrator";

  private ServiceContextFactory() {
  }

  /**
   * A new context of the system administrator.
   */
  public static ServiceContext getAdministratorServiceContext() {
    return getServiceContext(ADMIN_USERNAME);
  }

  /**
   * A new context of the named user.
   */
  public static ServiceContext getServiceContext(final String username) {
    return new AbstractServiceContext() {
      private final ASLIdentity identity = new ASLIdentity() {
        @Override
        public String getIdentity() {
          return username;
        }
      };

      @Override
      public ASLIdentity getIdentity() {
        return identity;
      }
    };
  }
}
