package org.springframework.jca.work.glassfish;

import java.lang.reflect.Method;

import javax.resource.spi.work.WorkManager;

import org.springframework.jca.work.WorkManagerTaskExecutor;

/**
 * Stands in for Spring's GlassFishWorkManagerTaskExecutor (spring-tx up to 4.x, gone from the
 * Spring 5 used here): takes the WorkManager of a GlassFish server from its WorkManagerFactory.
 * Outside GlassFish, construction fails.
 */
public class GlassFishWorkManagerTaskExecutor extends WorkManagerTaskExecutor {
  private static final String WORK_MANAGER_FACTORY_CLASS = "com.sun.enterprise.connectors.work.WorkManagerFactory";

  private final Method getWorkManagerMethod;

  public GlassFishWorkManagerTaskExecutor() {
    try {
      Class<?> workManagerFactory = getClass().getClassLoader().loadClass(WORK_MANAGER_FACTORY_CLASS);
      this.getWorkManagerMethod = workManagerFactory.getMethod("getWorkManager", String.class);
    } catch (Exception ex) {
      throw new IllegalStateException("Could not initialize GlassFishWorkManagerTaskExecutor because GlassFish API is not available", ex);
    }
  }

  /**
   * The server's WorkManager for its default thread pool.
   */
  @Override
  protected WorkManager getDefaultWorkManager() {
    try {
      return (WorkManager) this.getWorkManagerMethod.invoke(null, new Object[] {null});
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to access GlassFish WorkManager", ex);
    }
  }
}
