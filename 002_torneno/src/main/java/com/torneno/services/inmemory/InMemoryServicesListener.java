package com.torneno.services.inmemory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Registers the in-memory services when the web application starts, before the listeners that
 * use them.
 */
public class InMemoryServicesListener implements ServletContextListener {
  @Override
  public void contextInitialized(ServletContextEvent event) {
    InMemoryServices.register();
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
  }
}
