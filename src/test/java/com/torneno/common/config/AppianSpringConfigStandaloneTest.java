/*
 * Starts the configuration-object repository from the shipped dataload config against the web
 * application folder, then takes a ReadWriteConfiguration bean from the lazily created application
 * context. It checks a property round trip: set, read back, clear, and read back as null. The
 * default time zone is forced to GMT for the run. The finally block restores the time zone, the
 * security context and the repository, so later tests in the same JVM start from the earlier
 * state.
 */
package com.torneno.common.config;

import static org.junit.Assert.assertEquals;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.inmemory.InMemoryServices;

import java.io.File;
import java.util.TimeZone;

import org.junit.Test;

public class AppianSpringConfigStandaloneTest {
  @Test
  public void toolsReachTheStoredConfigurationThroughTheStandaloneContext() {
    // Saved so the finally block can put it back, since TimeZone.setDefault changes the default
    // for the whole JVM, not just this test.
    TimeZone original = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    try {
      InMemoryServices.register();
      ConfigObjectRepository.create(new String[] { "WEB-INF/conf/dataload/config.xml" }, new File("002_torneno/src/main/webapp"));
      // Clearing first makes the next call build a new context instead of reusing one an earlier
      // test left behind.
      ApplicationContextHolder.clearContext();
      assertEquals(true, ApplicationContextHolder.isCreateIfNeededContext(ApplicationContextHolder.getContextCreateIfNeeded()));
      // a value written through the configuration, by a signed-in user, is stored, within a
      // transaction, and read back
      SpringSecurityContextHelper.setSpringSecurityContextLazy(ServiceContextFactory.ADMIN_USERNAME);
      ReadWriteConfiguration configuration = ApplicationContextHolder.getBean(ReadWriteConfiguration.class);
      configuration.setProperty("conf.standalone.KEY", "value");
      assertEquals("value", configuration.getString("conf.standalone.KEY"));
      configuration.clearProperty("conf.standalone.KEY");
      // After clearProperty the key must read as null.
      assertEquals(null, configuration.getString("conf.standalone.KEY"));
    } finally {
      SpringSecurityContextHelper.setSpringSecurityContext(null);
      ConfigObjectRepository.shutdownInstance();
      TimeZone.setDefault(original);
    }
  }
}
