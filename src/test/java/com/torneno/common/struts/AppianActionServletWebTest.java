package com.torneno.common.struts;

import com.torneno.common.config.ApplicationContextHolder;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AppianActionServletWebTest {
  @Test
  public void webApplicationStartsAndItsActionAnswers() throws Exception {
    TimeZone original = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    Server server = new Server(0);
    WebAppContext webApp = new WebAppContext("002_torneno/src/main/webapp", "/suite");
    webApp.setParentLoaderPriority(true);
    server.setHandler(webApp);
    try {
      server.start();
      assertEquals(true, webApp.isAvailable());
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      // the action directly, then through the URL rewrite filter's forward
      for (String path : new String[] { "/suite/config-objects.do", "/suite/config-objects" }) {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals(Arrays.asList("struts", "tiles", "bundles", "locales", "smart-services"),
            IOUtils.readLines(connection.getInputStream(), StandardCharsets.UTF_8));
      }
      // the listener's Spring context is the one the holder hands out
      assertEquals(WebApplicationContextUtils.getWebApplicationContext(webApp.getServletContext()),
          ApplicationContextHolder.getContextCreateIfNeeded());
    } finally {
      server.stop();
      TimeZone.setDefault(original);
    }
  }
}
