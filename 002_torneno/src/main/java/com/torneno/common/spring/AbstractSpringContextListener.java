package com.torneno.common.spring;

import com.torneno.common.config.ConfigurationLoader;
import com.google.common.annotations.VisibleForTesting;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Base Spring ApplicationContextEvent listener that lets subclasses 
 * respond to Spring context start and stop events, and tells them
 * whether the context is owned by the application server 
 * or some other container (i.e. a main() or Junit test).
 */
public abstract class AbstractSpringContextListener implements ApplicationListener<ApplicationContextEvent> {
  
  private static final Logger LOG = Logger.getLogger(AbstractSpringContextListener.class);
  
  /**
   * Implemented so subclasses can perform custom logic when the Spring context is started.
   * 
   * @param runningInAppServer
   *          Whether this listener is running in the application server classloader
   */
  protected abstract void onStart(boolean runningInAppServer);
      
  /**
   * Implemented so subclasses can perform custom logic when the Spring context is stopped.
   */
  protected abstract void onStop();

  @Override
  public void onApplicationEvent(ApplicationContextEvent event) {
    // Only refresh and close events reach the subclass. A refresh event is published on every
    // refresh of the context, so onStart can run more than once. Other context events, such as
    // started or stopped, are only logged.
    if (event instanceof ContextRefreshedEvent) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Received " + getEventClassLogString(event) + ": " + event);
      }
      // The app-server check is made at each refresh rather than once at construction.
      this.onStart(isRunningInAppServer());
    } else if (event instanceof ContextClosedEvent) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Received " + getEventClassLogString(event) + ": " + event);
      }
      this.onStop();
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("Ignoring " + getEventClassLogString(event) + ": " + event);
    }
  }
  
  /**
   * Returns whether this listener is running in the application server classloader.
   * 
   * @return <code>true</code> if a web application classloader is available
   */
  @VisibleForTesting
  protected boolean isRunningInAppServer() {
    // A non-null web application classloader from ConfigurationLoader is the only signal. Tests
    // can override this to force either branch.
    return ConfigurationLoader.getWebAppClassLoader() != null;
  }
  
  /**
   * @return The ApplicationContextEvent class Simple Name, or "null"
   */
  private static String getEventClassLogString(ApplicationContextEvent event) {
    // Null-safe so that building the debug message never throws.
    return event == null ? "null" : event.getClass().getSimpleName();
  }

}
