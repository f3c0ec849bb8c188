/*
 * Registers the functions that build the system's URLs in a repository, giving one
 * SettingsProvider to each function that needs settings. The provider comes in through the
 * constructor and is kept in a final field. registerFunctions then passes that same instance to
 * nine constructors, while the URI matcher and the parameter function are built with no arguments.
 * Nothing is registered until registerFunctions is called.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.url.BaseUrlAppianInternal;
import com.torneno.core.expr.fn.url.MatchUri;
import com.torneno.core.expr.fn.url.UrlForAdminAppianInternal;
import com.torneno.core.expr.fn.url.UrlForAppianRpaAppianInternal;
import com.torneno.core.expr.fn.url.UrlForCloudDatabaseInternal;
import com.torneno.core.expr.fn.url.UrlForDesignAppianInternal;
import com.torneno.core.expr.fn.url.UrlForOperationsConsoleAppianInternal;
import com.torneno.core.expr.fn.url.UrlForQuickAppsAppianInternal;
import com.torneno.core.expr.fn.url.UrlForSystemLogsInternal;
import com.torneno.core.expr.fn.url.UrlForTempoAppianInternal;
import com.torneno.core.expr.fn.url.UrlWithParameters;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that build the URLs of the system, read from the settings.
 */
public class UrlFunctions implements FunctionModule {

  /**
   * Shared by every settings-based function registered below. This module reads nothing from it
   * and only passes it on.
   */
  private final SettingsProvider settingsProvider;

  /**
   * Stored as given, with no checks, and passed as is to each function at registration.
   */
  public UrlFunctions(SettingsProvider settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("baseurl_appian_internal", new BaseUrlAppianInternal(settingsProvider));
    repository.register("urlforadmin_appian_internal", new UrlForAdminAppianInternal(settingsProvider));
    repository.register("urlforappianrpa_appian_internal", new UrlForAppianRpaAppianInternal(settingsProvider));
    repository.register("urlforclouddatabase_appian_internal", new UrlForCloudDatabaseInternal(settingsProvider));
    repository.register("urlfordesign_appian_internal", new UrlForDesignAppianInternal(settingsProvider));
    repository.register("urlforopsconsole_appian_internal", new UrlForOperationsConsoleAppianInternal(settingsProvider));
    repository.register("urlforsystemlogs_appian_internal", new UrlForSystemLogsInternal(settingsProvider));
    repository.register("urlforquickapps_appian_internal", new UrlForQuickAppsAppianInternal(settingsProvider));
    repository.register("urlfortempo_appian_internal", new UrlForTempoAppianInternal(settingsProvider));
    // This name is mixed case, unlike the other names in this module, and it is passed to register
    // exactly as written.
    repository.register("matchUri_appian_internal", new MatchUri());
    // The only name in this module without the internal suffix.
    repository.register("urlwithparameters", new UrlWithParameters());
  }
}
