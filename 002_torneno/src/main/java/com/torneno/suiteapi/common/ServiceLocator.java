/*
 * Keeps one process-wide registry of services, held by the single Server in PRIMARY, and reaches
 * it only through static methods. Registration and lookup both go to that server's ServiceManager.
 * getService turns an absent name into an IllegalStateException, and each typed getter casts the
 * looked-up object to its interface. The service context passed in is used only to name the caller
 * in that failure message.
 */
package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.ServiceManager;
import com.torneno.services.inmemory.InMemoryServices;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.collaboration.FolderService;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.portal.AdministrationService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.NavigationService;
import com.torneno.suiteapi.portal.PageService;
import com.torneno.suiteapi.portal.PortletService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.type.ExtendedTypeService;

/**
 * Finds the services of the server by their service name (such as "content-service"). The
 * engines' services are there from the start, in every program (their in-memory forms, as this
 * program runs no engines); a program may register others. Asking for one that is not registered
 * fails.
 */
public final class ServiceLocator {
  public static final String CONTENT_SERVICE = "content-service";
  public static final String TYPE_SERVICE = "type-service";
  public static final String GROUP_SERVICE = "group-service";
  public static final String USER_SERVICE = "user-service";
  public static final String USER_PROFILE_SERVICE = "user-profile-service";
  public static final String PROCESS_ANALYTICS_SERVICE = "process-analytics-service";
  public static final String PROCESS_EXECUTION_SERVICE = "process-execution-service";
  public static final String APPLICATION_SERVICE = "application-service";
  public static final String GLOBALIZATION_SERVICE = "globalization-service";
  public static final String FOLDER_SERVICE = "folder-service";
  public static final String DOCUMENT_SERVICE = "document-service";
  public static final String PORTAL_ADMINISTRATION_SERVICE = "portal-administration-service";
  public static final String PAGE_SERVICE = "page-service";
  public static final String PORTLET_SERVICE = "portlet-service";
  public static final String NAVIGATION_SERVICE = "navigation-service";

  /**
   * Declared before the static block, so it is already built when that block runs: Java runs
   * static initializers in the order written, and a registration made through this class during
   * the block finds the manager in place.
   */
  private static final Server PRIMARY = new Server();

  static {
    // Runs once, on the first use of this class, before any of its static methods executes.
    InMemoryServices.register();
  }

  /**
   * A server of the system and its services.
   */
  public static final class Server {
    /**
     * Final and built with the server, so every call reaches the same manager for the life of the
     * program.
     */
    private final ServiceManager serviceManager = new ServiceManager();

    /**
     * Only the enclosing class can call this, and it does so once, for PRIMARY.
     */
    private Server() {
    }

    public ServiceManager getServiceManager() {
      return serviceManager;
    }
  }

  /**
   * Holds only static members; no instance is ever made.
   */
  private ServiceLocator() {
  }

  /**
   * Makes a service available under its name, replacing any earlier one.
   */
  public static void register(String serviceName, Object service) {
    // Goes to the primary server's manager, the same one getService reads.
    getServiceManager().register(serviceName, service);
  }

  /**
   * Whether a service is registered under the name.
   */
  public static boolean hasService(String serviceName) {
    return getServiceManager().hasService(serviceName);
  }

  /**
   * The server this program runs, whose services this class finds.
   */
  public static Server getPrimary() {
    return PRIMARY;
  }

  /**
   * Every register, hasService and getService call in this class goes through this one manager.
   */
  public static ServiceManager getServiceManager() {
    return PRIMARY.getServiceManager();
  }

  public static ServiceContext getAdministratorServiceContext() {
    // Delegates to ServiceContextFactory; this class adds nothing to the context.
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  /**
   * The service registered under the name.
   *
   * @throws IllegalStateException when no service has that name
   */
  public static Object getService(ServiceContext serviceContext, String serviceName) {
    // A null from the manager is taken to mean that nothing is registered under the name.
    Object service = getServiceManager().getService(serviceName);
    if (service == null) {
      // The context is read only for its name. With no context, the message for a missing name x
      // reads: The service x is not available (asked for null).
      throw new IllegalStateException("The service " + serviceName + " is not available (asked for " +
          (serviceContext == null ? null : serviceContext.getName()) + ")");
    }
    return service;
  }

  /**
   * The service registered under the name, asked for without a service context.
   *
   * @throws IllegalStateException when no service has that name
   */
  public static Object getService(String serviceName) {
    // Passing null keeps the same failure, with "asked for null" in the message.
    return getService(null, serviceName);
  }

  public static GroupService getGroupService(ServiceContext serviceContext) {
    // Each typed getter casts the looked-up object. A missing name raises IllegalStateException,
    // while an object of another class under that name raises ClassCastException.
    return (GroupService) getService(serviceContext, GROUP_SERVICE);
  }

  public static ContentService getContentService(ServiceContext serviceContext) {
    return (ContentService) getService(serviceContext, CONTENT_SERVICE);
  }

  public static ExtendedTypeService getTypeService(ServiceContext serviceContext) {
    return (ExtendedTypeService) getService(serviceContext, TYPE_SERVICE);
  }

  public static UserService getUserService(ServiceContext serviceContext) {
    return (UserService) getService(serviceContext, USER_SERVICE);
  }

  public static UserProfileService getUserProfileService(ServiceContext serviceContext) {
    return (UserProfileService) getService(serviceContext, USER_PROFILE_SERVICE);
  }

  public static ProcessAnalyticsService getProcessAnalyticsService2(ServiceContext serviceContext) {
    // The 2 is part of the method name only; the lookup uses PROCESS_ANALYTICS_SERVICE.
    return (ProcessAnalyticsService) getService(serviceContext, PROCESS_ANALYTICS_SERVICE);
  }

  public static ProcessExecutionService getProcessExecutionService(ServiceContext serviceContext) {
    return (ProcessExecutionService) getService(serviceContext, PROCESS_EXECUTION_SERVICE);
  }

  public static ApplicationService getApplicationService(ServiceContext serviceContext) {
    return (ApplicationService) getService(serviceContext, APPLICATION_SERVICE);
  }

  public static ProcessDesignService getProcessDesignService(ServiceContext serviceContext) {
    // The only getter whose name constant comes from ProcessKougarServiceConfig rather than from
    // this class.
    return (ProcessDesignService) getService(serviceContext, ProcessKougarServiceConfig.PROCESS_DESIGN_SERVICE);
  }

  public static GlobalizationService getGlobalizationService(ServiceContext serviceContext) {
    return (GlobalizationService) getService(serviceContext, GLOBALIZATION_SERVICE);
  }

  public static FolderService getFolderService(ServiceContext serviceContext) {
    return (FolderService) getService(serviceContext, FOLDER_SERVICE);
  }

  public static DocumentService getDocumentService(ServiceContext serviceContext) {
    return (DocumentService) getService(serviceContext, DOCUMENT_SERVICE);
  }

  public static AdministrationService getPortalAdministrationService(ServiceContext serviceContext) {
    return (AdministrationService) getService(serviceContext, PORTAL_ADMINISTRATION_SERVICE);
  }

  public static PageService getPageService(ServiceContext serviceContext) {
    return (PageService) getService(serviceContext, PAGE_SERVICE);
  }

  public static PortletService getPortletService(ServiceContext serviceContext) {
    return (PortletService) getService(serviceContext, PORTLET_SERVICE);
  }

  public static NavigationService getNavigationService(ServiceContext serviceContext) {
    return (NavigationService) getService(serviceContext, NAVIGATION_SERVICE);
  }

  /**
   * The system administrator, whom the administrator service context acts as.
   */
  public static User getAdministratorUser() {
    // Builds a fresh User on each call with only the username set, so changes one caller makes
    // never reach another caller.
    User administrator = new User();
    administrator.setUsername(ServiceContextFactory.ADMIN_USERNAME);
    return administrator;
  }
}
