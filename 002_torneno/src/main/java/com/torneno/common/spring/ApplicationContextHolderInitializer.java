/*
 * Before a Spring context refreshes, sets the holder's create-if-needed context as its parent when
 * the holder has one. It then stores the context in ApplicationContextHolder through its static
 * setter.
 */
package com.torneno.common.spring;

import com.torneno.common.config.ApplicationContextHolder;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextHolderInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
  
  @Override
  public void initialize(ConfigurableApplicationContext applicationContext) {
    if (ApplicationContextHolder.hasCreatedIfNeededContext()) {
      ApplicationContext context = ApplicationContextHolder.getContextCreateIfNeeded();
      // Only a context the holder confirms as its own create-if-needed context becomes the parent.
      if (ApplicationContextHolder.isCreateIfNeededContext(context)) {
        applicationContext.setParent(context);
      }      
    }
    ApplicationContextHolder.setStaticApplicationContext(applicationContext);
  }

}
