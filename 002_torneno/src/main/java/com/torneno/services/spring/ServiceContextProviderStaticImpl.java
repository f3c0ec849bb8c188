package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Always gives the one service context it was made with.
 */
public class ServiceContextProviderStaticImpl implements ServiceContextProvider {
  private final ServiceContext serviceContext;

  public ServiceContextProviderStaticImpl(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  @Override
  public ServiceContext get() {
    return serviceContext;
  }
}
