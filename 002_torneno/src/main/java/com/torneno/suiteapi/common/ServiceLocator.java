package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.type.ExtendedTypeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the services of the server by their service name (such as "content-service"). The
 * services are registered by the program that hosts them; asking for one that no host registered
 * fails.
 */
public final class ServiceLocator {
  public static final String CONTENT_SERVICE = "content-service";
  public static final String TYPE_SERVICE = "type-service";
  public static final String GROUP_SERVICE = "group-service";

  private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

  private ServiceLocator() {
  }

  /**
   * Makes a service available under its name, replacing any earlier one.
   */
  public static void register(String serviceName, Object service) {
    SERVICES.put(serviceName, service);
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  /**
   * The service registered under the name.
   *
   * @throws IllegalStateException when no service has that name
   */
  public static Object getService(ServiceContext serviceContext, String serviceName) {
    Object service = SERVICES.get(serviceName);
    if (service == null) {
      throw new IllegalStateException("The service " + serviceName + " is not available (asked for " +
          (serviceContext == null ? null : serviceContext.getName()) + ")");
    }
    return service;
  }

  public static GroupService getGroupService(ServiceContext serviceContext) {
    return (GroupService) getService(serviceContext, GROUP_SERVICE);
  }

  public static ContentService getContentService(ServiceContext serviceContext) {
    return (ContentService) getService(serviceContext, CONTENT_SERVICE);
  }

  public static ExtendedTypeService getTypeService(ServiceContext serviceContext) {
    return (ExtendedTypeService) getService(serviceContext, TYPE_SERVICE);
  }
}
