package com.torneno.process.common.service;

import com.torneno.core.services.Engine;
import com.torneno.services.ContextSensitiveService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

/**
 * Finds, for the global id of an object of a process execution engine, the service of the execution
 * server that owns it: the service registered under the base name followed by the server's number.
 * The service is given the caller's service context.
 */
public class ProcessExecutionLocator implements ContextSensitiveService {
  private final String serviceBase;
  private ServiceContext serviceContext;

  public ProcessExecutionLocator(String serviceBase) {
    this.serviceBase = serviceBase;
  }

  @Override
  public void setServiceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  /**
   * The service of the execution server that owns the id; server 0 for a null id.
   *
   * @throws IllegalStateException when that server's service is not registered
   */
  protected Object getServiceForId(Long id) {
    ServiceContext sc = serviceContext != null ? serviceContext : ServiceLocator.getAdministratorServiceContext();
    Object service = ServiceLocator.getService(sc, serviceBase + Engine.getServerId(id));
    if (service instanceof ContextSensitiveService) {
      ((ContextSensitiveService) service).setServiceContext(sc);
    }
    return service;
  }
}
