package com.torneno.services;

import com.torneno.suiteapi.common.ServiceLocator;

/**
 * How the server reaches the process engines' services.
 */
public final class ProcessKougarServiceConfig {
  /**
   * The name the process design service is registered under.
   */
  public static final String PROCESS_DESIGN_SERVICE = "extended-process-design-service";

  private static final ProcessKougarServiceConfig CONFIG = new ProcessKougarServiceConfig();

  private ProcessKougarServiceConfig() {
  }

  public static ProcessKougarServiceConfig getConfig() {
    return CONFIG;
  }

  /**
   * Whether the process engines can be reached with the context: they are reached through the
   * process design service, which must be registered.
   */
  public boolean canAccess(ServiceContext serviceContext) {
    return serviceContext != null && ServiceLocator.hasService(PROCESS_DESIGN_SERVICE);
  }
}
