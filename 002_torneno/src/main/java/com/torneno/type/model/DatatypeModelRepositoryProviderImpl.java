package com.torneno.type.model;

import com.torneno.services.ServiceContext;

/**
 * Reads the models of datatypes under the given service context.
 */
public class DatatypeModelRepositoryProviderImpl implements DatatypeModelRepositoryProvider {

  private final ServiceContext serviceContext;

  public DatatypeModelRepositoryProviderImpl(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  @Override
  public ServiceContext getServiceContext() {
    return serviceContext;
  }
}
