package com.torneno.common.struts;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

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
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/suite/config-objects.do").openConnection();
      assertEquals(200, connection.getResponseCode());
      assertEquals(IOUtils.readLines(IOUtils.toInputStream("struts\nbundles\n", StandardCharsets.UTF_8), StandardCharsets.UTF_8),
          IOUtils.readLines(connection.getInputStream(), StandardCharsets.UTF_8));
    } finally {
      server.stop();
      TimeZone.setDefault(original);
    }
  }
}
