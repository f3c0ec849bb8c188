package com.torneno.security.auth;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

/**
 * The security context of a service context's user. The system administrator is the user with
 * the administrator's name.
 */
public class SecurityContextProviderServiceContextImpl implements SecurityContextProvider {
  private final ServiceContext serviceContext;

  public SecurityContextProviderServiceContextImpl(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  @Override
  public SecurityContext get() {
    final String name = serviceContext == null ? null : serviceContext.getName();
    return new SecurityContext() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public boolean isSysAdmin() {
        return ServiceContextFactory.ADMIN_USERNAME.equals(name);
      }

      /**
       * No user directory is kept here: a user is known by name alone, which stands for its uuid.
       */
      @Override
      public UserRef getUserRef() {
        return new UserRefImpl(null, name);
      }

      @Override
      public String toString() {
        return "SecurityContext[name=" + name + "]";
      }
    };
  }
}
