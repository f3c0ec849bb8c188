package com.torneno.common.struts;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.initialize.InitializeTimer;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AppianActionServletWebTest {
  @Test
  public void webApplicationStartsWithItsSpringContextAndConfigurationObjects() throws Exception {
    TimeZone original = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    Server server = new Server(0);
    // the JNDI environment of WEB-INF/jetty-env.xml, as jetty:run has it
    Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
        "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    WebAppContext webApp = new WebAppContext("002_torneno/src/main/webapp", "/suite");
    webApp.setParentLoaderPriority(true);
    server.setHandler(webApp);
    InitializeTimer timer;
    try {
      server.start();
      assertEquals(true, webApp.isAvailable());
      // the listener's Spring context is the one the holder hands out
      assertEquals(WebApplicationContextUtils.getWebApplicationContext(webApp.getServletContext()),
          ApplicationContextHolder.getContextCreateIfNeeded());
      // every configuration object of config.xml is loaded, the server's initialize handlers included
      assertEquals(22, ConfigObjectRepository.getInstance().getConfigObjectNames().size());
      timer = ConfigObjectRepository.getConfigObject(InitializeTimer.class);
      assertEquals(true, timer.isInitialized());
    } finally {
      server.stop();
      TimeZone.setDefault(original);
    }
    // the stop shuts the configuration objects down
    assertEquals(false, timer.isInitialized());
  }
}
