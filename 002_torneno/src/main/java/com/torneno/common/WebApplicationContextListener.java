/*
 * Ties the life of a Spring web context to the life of the web application. Start builds, fills
 * and publishes the context; stop closes and unpublishes it in the reverse order.
 */
package com.torneno.common;

import com.torneno.common.config.AppianSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.spring.ApplicationContextHolderInitializer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the web application: builds the Spring context from AppianSpringConfig, registers it with
 * ApplicationContextHolder and the servlet context, and closes it when the web application stops.
 */
public class WebApplicationContextListener extends AppianServletContextListener {
  private static final Logger LOG = Logger.getLogger(WebApplicationContextListener.class);

  @Override
  protected void contextInitialized0(ServletContextEvent event) {
    ServletContext servletContext = event.getServletContext();
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.setServletContext(servletContext);
    context.register(AppianSpringConfig.class);
    // Runs on the context before refresh, so whatever it sets up is in place when the beans are
    // created.
    new ApplicationContextHolderInitializer().initialize(context);
    // Refresh creates the beans. If it throws, the attribute below is never set, so the context is
    // published only once it has fully started.
    context.refresh();
    servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    LOG.info("Web application " + servletContext.getContextPath() + " started with " + context.getBeanDefinitionCount() + " beans");
  }

  @Override
  protected void contextDestroyed0(ServletContextEvent event) {
    ServletContext servletContext = event.getServletContext();
    Object context = servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    // The type check skips a null attribute, as after a failed start, and any other kind of object
    // stored there.
    if (context instanceof AnnotationConfigWebApplicationContext) {
      ((AnnotationConfigWebApplicationContext) context).close();
    }
    // The attribute is removed only after the close, and the holder is cleared last, the reverse
    // of the start order.
    servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    ApplicationContextHolder.clearContext();
    LOG.info("Web application " + servletContext.getContextPath() + " stopped");
  }
}
