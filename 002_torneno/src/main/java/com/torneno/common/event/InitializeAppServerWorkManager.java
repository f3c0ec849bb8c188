/*
 * Servlet context listener that calls MultithreadedMapper.initAppServerWorkManager when the web
 * application starts; context shutdown does nothing.
 */
package com.torneno.common.event;

import com.torneno.common.mapreduce.lib.map.MultithreadedMapper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InitializeAppServerWorkManager implements ServletContextListener {

  @Override
  public void contextDestroyed(ServletContextEvent arg0) {
  }

  @Override
  public void contextInitialized(ServletContextEvent arg0) {
    MultithreadedMapper.initAppServerWorkManager();
  }

}
