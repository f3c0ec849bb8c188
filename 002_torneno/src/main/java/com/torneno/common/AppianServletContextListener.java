package com.torneno.common;

import com.torneno.common.jvm.GmtTimezoneAsserter;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.cdt.ObjectFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.security.core.context.SecurityContext;

/**
 * Uses template method pattern to do useful configuration before and after
 * the contextInitialized0() and contextDestroyed0() calls in subclasses,
 * restoring the security context regardless of how exceptions occur in
 * subclasses.
 */
public abstract class AppianServletContextListener implements ServletContextListener {

	/**
	 * Final so every subclass gets the timezone check and the security-context restore. Subclass
	 * work goes in contextInitialized0.
	 */
	@Override
  public final void contextInitialized(ServletContextEvent event) {
    // Fail fast
    GmtTimezoneAsserter.validate();

    // The datatype provider uses the administrator service context
    ObjectFactory.setDatatypeProvider(ServiceLocator.getTypeService(ServiceContextFactory.getAdministratorServiceContext()));

    // The original security context is restored on exit.
    SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
    // The timezone check and datatype setup run before this try, so a failure there leaves the
    // security context untouched.
    try {
      // An existing authentication is kept as is for the subclass.
      if (null == origSpringSecCtx.getAuthentication()) {
        // Without an authentication, run as the user from the suite configuration.
        SuiteConfiguration suiteCfg = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        String adminUsername = suiteCfg.getUsername();
        SpringSecurityContextHelper.setSpringSecurityContextLazy(adminUsername);
      }
      contextInitialized0(event);
    }
    finally {
      // Runs even if contextInitialized0 throws, and the exception still propagates after the
      // restore.
      SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
    }
  }

	@Override
  public final void contextDestroyed(ServletContextEvent event) {
    // Without an authentication, run as the administrator while shutting down;
    // the original security context is restored on exit.
    SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();

    try {
      if (null == origSpringSecCtx.getAuthentication()) {
        // Shutdown uses the ADMIN_USERNAME constant, while startup reads the username from the
        // suite configuration.
        SpringSecurityContextHelper.setSpringSecurityContextLazy(ServiceContextFactory.ADMIN_USERNAME);
      }

      contextDestroyed0(event);
    }
    finally {
      SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
    }
  }

  protected abstract void contextInitialized0(ServletContextEvent event);

  protected abstract void contextDestroyed0(ServletContextEvent event);

}
