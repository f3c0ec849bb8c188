package com.torneno.services.inmemory;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.services.ServiceInfo;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.MapBackedTypeService;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * Registers, for the server to find, the in-memory forms of the services a deployment gets from
 * its engines (type, content, groups, user profiles, process design, execution and analytics,
 * discussion metadata). Each engine of several servers runs here as a single server.
 */
public final class InMemoryServices {
  private InMemoryServices() {
  }

  /**
   * Registers each service whose name no service is registered under yet.
   *
   * @throws IllegalStateException when a service cannot be registered
   */
  public static synchronized void register() {
    registerIfAbsent(ServiceLocator.TYPE_SERVICE, new MapBackedTypeService());
    // The type service is asked for under both of its names.
    registerIfAbsent("extended-type-service", ServiceLocator.getService(null, ServiceLocator.TYPE_SERVICE));
    registerIfAbsent(ServiceLocator.CONTENT_SERVICE, new InMemoryContentService());
    registerIfAbsent(ServiceLocator.GROUP_SERVICE, new InMemoryGroupService());
    registerIfAbsent("group-binding-service", new BindingService() {
    });
    registerIfAbsent("personalization-extended-user-profile-service", new InMemoryUserProfileService());
    registerIfAbsent(ProcessKougarServiceConfig.PROCESS_DESIGN_SERVICE, new InMemoryProcessDesignService());
    registerIfAbsent("extended-process-execution-service", new InMemoryEngineServers(1));
    registerIfAbsent(ServiceLocator.PROCESS_ANALYTICS_SERVICE, new InMemoryEngineServers(1));
    registerIfAbsent("extended-discussion-metadata-service", new InMemoryDiscussionMetadataService());
    if (!ServiceLocator.hasService("process-design-service-kougar")) {
      try {
        ServiceLocator.getServiceManager().register("process-design-service-kougar",
            ServiceInfo.forConstructor(InMemoryEngineWorkService.class));
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static void registerIfAbsent(String serviceName, Object service) {
    if (!ServiceLocator.hasService(serviceName)) {
      ServiceLocator.register(serviceName, service);
    }
  }
}
