package com.torneno.naming;

import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

/**
 * The kinds of engine that run as several numbered servers. Server i of a kind offers its service
 * under the kind's service name followed by i, so the number of connections is the number of
 * servers registered from 0 on.
 */
public enum Multiple {
  EXECUTION("process-engine-execution-service-"),
  ANALYTICS("process-analytics-service-");

  private final String serviceNamePrefix;

  private Multiple(String serviceNamePrefix) {
    this.serviceNamePrefix = serviceNamePrefix;
  }

  public int getNumberOfConnections() {
    int count = 0;
    while (ServiceLocator.hasService(serviceNamePrefix + count)) {
      count++;
    }
    return count;
  }

  /**
   * The service manager the servers of this kind register their services with.
   */
  public ServiceManager getServiceManager() {
    return ServiceLocator.getServiceManager();
  }
}
