/*
 * Gives the service context for the name held by the current security context: get reads that name
 * from the SecurityContextProvider and passes it to ServiceContextFactory.getServiceContext.
 */
package com.torneno.services.spring;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

/**
 * The service context of the user of the current security context.
 */
public class ServiceContextProviderImpl implements ServiceContextProvider {
  private final SecurityContextProvider securityContextProvider;

  public ServiceContextProviderImpl(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }

  @Override
  public ServiceContext get() {
    // Nothing is cached in this provider, so each call reads the security context again and
    // follows whichever one is current.
    return ServiceContextFactory.getServiceContext(securityContextProvider.get().getName());
  }
}
