package com.torneno.services;

import com.torneno.asl3.servicefw.connect.ASLIdentity;

import java.util.Locale;
import java.util.TimeZone;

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
   * A new context that calls services as the administrator on behalf of the effective user, in the
   * locale, time zone and calendar of the given context.
   */
  public static EscalatedServiceContext createEscalatedServiceContext(final ServiceContext serviceContext,
      final String effectiveUsername) {
    return new EscalatedServiceContext(serviceContext, effectiveUsername);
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

  /**
   * Gives the context the system's locale and time zone (the JVM's default locale, GMT) where it
   * has none, and returns it.
   */
  public static ServiceContext populateServiceContextI18nSettings(final ServiceContext serviceContext) {
    if (serviceContext.getLocale() == null) {
      serviceContext.setLocale(Locale.getDefault());
    }
    if (serviceContext.getTimeZone() == null) {
      serviceContext.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    return serviceContext;
  }
}
