package com.torneno.process.common.service;

import com.torneno.naming.Multiple;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Finds the process analytics services, one for each analytics server, keyed by the number of the
 * server.
 */
public class ProcessAnalyticsLocator {
  private static final String ANALYTICS_SERVICE_NAME = "process-analytics-service-";

  private final Random random = new Random();

  /**
   * The analytics service of every analytics server, in server order.
   */
  public Map<Integer, Object> getAnalyticsServicesMap() {
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    int numberOfAnalytics = Multiple.ANALYTICS.getNumberOfConnections();
    Map<Integer, Object> services = new LinkedHashMap<Integer, Object>();
    for (int i = 0; i < numberOfAnalytics; i++) {
      services.put(i, ServiceLocator.getService(sc, ANALYTICS_SERVICE_NAME + i));
    }
    return services;
  }

  /**
   * The analytics service of one analytics server picked at random.
   *
   * @throws IllegalStateException when no analytics server is registered
   */
  public Map.Entry<Integer, Object> getRandomAnalyticsServiceEntry() {
    int numberOfAnalytics = Multiple.ANALYTICS.getNumberOfConnections();
    if (numberOfAnalytics == 0) {
      throw new IllegalStateException("No process analytics service is available");
    }
    int engine = random.nextInt(numberOfAnalytics);
    Object service = ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(), ANALYTICS_SERVICE_NAME + engine);
    return new AbstractMap.SimpleImmutableEntry<Integer, Object>(engine, service);
  }
}
