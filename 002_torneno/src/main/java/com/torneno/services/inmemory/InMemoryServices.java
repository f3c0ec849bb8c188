package com.torneno.services.inmemory;

import com.torneno.ix.binding.BindingService;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.services.ServiceInfo;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.MapBackedTypeService;

/**
 * Registers, for the server to find, the in-memory forms of the services a deployment gets from
 * its engines (type, content, groups, user profiles, process design, execution and analytics,
 * discussion metadata). Each engine of several servers runs here as a single server.
 */
public final class InMemoryServices {
  private InMemoryServices() {
  }

  /**
   * @throws IllegalStateException when a service cannot be registered
   */
  public static synchronized void register() {
    if (ServiceLocator.hasService(ServiceLocator.TYPE_SERVICE)) {
      return;
    }
    ServiceLocator.register(ServiceLocator.TYPE_SERVICE, new MapBackedTypeService());
    ServiceLocator.register(ServiceLocator.CONTENT_SERVICE, new InMemoryContentService());
    ServiceLocator.register(ServiceLocator.GROUP_SERVICE, new InMemoryGroupService());
    ServiceLocator.register("group-binding-service", new BindingService() {
    });
    ServiceLocator.register("personalization-extended-user-profile-service", new InMemoryUserProfileService());
    ServiceLocator.register(ProcessKougarServiceConfig.PROCESS_DESIGN_SERVICE, new InMemoryProcessDesignService());
    ServiceLocator.register("extended-process-execution-service", new InMemoryEngineServers(1));
    ServiceLocator.register(ServiceLocator.PROCESS_ANALYTICS_SERVICE, new InMemoryEngineServers(1));
    ServiceLocator.register("extended-discussion-metadata-service", new InMemoryDiscussionMetadataService());
    try {
      ServiceLocator.getServiceManager().register("process-design-service-kougar",
          ServiceInfo.forConstructor(InMemoryEngineWorkService.class));
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }
}
