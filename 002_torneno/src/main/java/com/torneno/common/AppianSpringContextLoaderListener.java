package com.torneno.common;

import com.torneno.common.jvm.GmtTimezoneAsserter;
import com.torneno.security.changelog.AuditLogLocationService;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;

/**
 * Spring context loader that checks the GMT timezone before loading.
 */
public class AppianSpringContextLoaderListener extends ContextLoaderListener {

  @Override
  public void contextInitialized(final ServletContextEvent event) {
    // Fail fast
    GmtTimezoneAsserter.validate();

    // Initialize the Spring context with the configuration loader as the audit log location
    try {
      AuditLogLocationService.runWithLocation(
          AuditLogLocationService.Location.CONFIGURATION_LOADER,
          () -> super.contextInitialized(event)
      );
    } catch (final Exception e) {
      // contextInitialized declares no checked exceptions, so every exception, unchecked ones
      // included, is rethrown wrapped.
      throw new RuntimeException(e);
    }
  }
}
