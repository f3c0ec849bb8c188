package com.torneno.services.inmemory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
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
