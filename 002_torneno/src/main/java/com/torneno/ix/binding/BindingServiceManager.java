package com.torneno.ix.binding;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;

/**
 * Finds the binding service of each kind of object among a server's services, registered as
 * KIND-binding-service.
 */
public class BindingServiceManager {
  private final ServiceManager serviceManager;
  private final ServiceContext serviceContext;

  public BindingServiceManager(ServiceManager serviceManager, ServiceContext serviceContext) {
    this.serviceManager = serviceManager;
    this.serviceContext = serviceContext;
  }

  /**
   * The binding service of the kind.
   *
   * @throws IllegalStateException when the server has none
   */
  public BindingService getBindingService(String kind) {
    BindingService bindingService = (BindingService) serviceManager.getService(kind + "-binding-service");
    if (bindingService == null) {
      throw new IllegalStateException("No binding service for " + kind + " is available (asked for " +
          (serviceContext == null ? null : serviceContext.getName()) + ")");
    }
    return bindingService;
  }
}
