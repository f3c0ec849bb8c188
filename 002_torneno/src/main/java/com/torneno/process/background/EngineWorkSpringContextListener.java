/*
 * When the Spring context starts and when it stops, logs the engine names that key the
 * work-service map passed in at construction. It also keeps the work controller factory it is
 * given.
 */
package com.torneno.process.background;

import com.torneno.common.spring.AbstractSpringContextListener;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Knows the background work service of each engine, by engine name, while the Spring context
 * runs.
 */
public class EngineWorkSpringContextListener extends AbstractSpringContextListener {
  private static final Logger LOG = Logger.getLogger(EngineWorkSpringContextListener.class);

  private final EngineWorkControllerFactory workControllerFactory;
  /**
   * The map is kept as passed, not copied, so entries changed after construction show in the stop
   * message.
   */
  private final Map<String, EngineWorkService> workServices;

  public EngineWorkSpringContextListener(EngineWorkControllerFactory workControllerFactory,
      Map<String, EngineWorkService> workServices) {
    this.workControllerFactory = workControllerFactory;
    this.workServices = workServices;
  }

  @Override
  protected void onStart(boolean runningInAppServer) {
    // Logs only the keys, the engine names, not the services themselves.
    LOG.info("Engine work services: " + workServices.keySet());
  }

  @Override
  protected void onStop() {
    LOG.info("Engine work services stopped: " + workServices.keySet());
  }
}
