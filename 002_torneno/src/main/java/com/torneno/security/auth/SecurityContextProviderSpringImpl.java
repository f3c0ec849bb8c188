package com.torneno.security.auth;

import com.torneno.services.ServiceContextFactory;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The security context of the user whom the Spring security context of the current thread is
 * authenticated as.
 */
public class SecurityContextProviderSpringImpl implements SecurityContextProvider {
  @Override
  public SecurityContext get() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    String name = authentication == null ? null : authentication.getName();
    return new SecurityContextProviderServiceContextImpl(
        name == null ? null : ServiceContextFactory.getServiceContext(name)).get();
  }
}
