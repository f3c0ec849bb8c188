package com.torneno.common.config;

import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suite.cfg.adminconsole.AdminConsoleContentUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration module for Appian services. These services should generally be used in the context of
 * administrator security services are bringing the system up, loading settings, etc.
 */
@Configuration
public class AppianAdminServicesSpringConfig {

  /**
   * This one provider feeds the admin-context beans below.
   */
  @Bean
  public AdminServicesProvider adminServicesProvider() {
    return new AdminServicesProvider();
  }

  @Bean
  public AdminConsoleAuditLogger adminConsoleAuditLogger(SecurityContextProvider securityContextProvider) {
    return new AdminConsoleAuditLogger(securityContextProvider);
  }

  @Bean
  public AdminConsoleContentUtils adminConsoleContentUtils() {
    return new AdminConsoleContentUtils();
  }

  /**
   * Both services come from the admin provider, so the helper acts under the administrator
   * context.
   */
  @Bean
  public GroupServiceHelper groupServiceHelper(AdminServicesProvider adminServicesProvider) {
    return new GroupServiceHelper(adminServicesProvider.groupService(), adminServicesProvider.groupBindingService());
  }
}
