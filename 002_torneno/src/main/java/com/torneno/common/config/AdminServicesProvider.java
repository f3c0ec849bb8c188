/*
 * Hands out platform services bound to one administrator service context, which is obtained once
 * at construction and reused for every lookup. Each accessor asks ServiceLocator for its service
 * on every call, and nothing is cached here.
 */
package com.torneno.common.config;

import com.torneno.ix.binding.BindingService;
import com.torneno.ix.binding.BindingServiceManager;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.type.TypeService;

public class AdminServicesProvider {
  private final ServiceContext serviceContext;
  
  public AdminServicesProvider() {
    serviceContext = ServiceContextFactory.getAdministratorServiceContext();
  }

  public GroupService groupService() {
    return ServiceLocator.getGroupService(serviceContext);
  }

  public BindingService groupBindingService() {
    // Each call builds a new BindingServiceManager from the locator's service manager and the
    // admin context. It then asks that manager for the binding service named "group".
    return new BindingServiceManager(ServiceLocator.getServiceManager(), serviceContext).getBindingService("group");
  }

  public UserService userService() {
    return ServiceLocator.getUserService(serviceContext);
  }

  public UserProfileService userProfileService() {
    return ServiceLocator.getUserProfileService(serviceContext);
  }

  public ContentService contentService() {
    return ServiceLocator.getContentService(serviceContext);
  }

  public TypeService typeService() {
    return ServiceLocator.getTypeService(serviceContext);
  }
}
