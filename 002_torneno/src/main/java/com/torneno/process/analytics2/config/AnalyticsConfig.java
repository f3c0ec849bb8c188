package com.torneno.process.analytics2.config;

import com.torneno.suiteapi.common.ServiceLocator;

/**
 * Where the process analytics keep their reports.
 */
public final class AnalyticsConfig {
  /**
   * The system name of the folder that holds the system reports.
   */
  public static final String SYSTEM_REPORT_FOLDER = "system_report_folder_id";

  private AnalyticsConfig() {
  }

  /**
   * The folder that holds the system reports, as registered with the folder service.
   */
  public static Long getSystemReportFolderId() {
    return ServiceLocator.getFolderService(ServiceLocator.getAdministratorServiceContext())
        .getSystemFolderId(SYSTEM_REPORT_FOLDER);
  }
}
