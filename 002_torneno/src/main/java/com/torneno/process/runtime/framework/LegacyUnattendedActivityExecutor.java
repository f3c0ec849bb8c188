package com.torneno.process.runtime.framework;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;
import com.torneno.suiteapi.process.framework.AppianSmartService;

/**
 * Runs an unattended activity whose class is given by name in the metadata (a smart service of
 * the system, not of a plug-in), with the user's service context and no registry.
 */
public class LegacyUnattendedActivityExecutor extends DefaultActivityExecutor {

  public LegacyUnattendedActivityExecutor(ActivityExecutionMetadata metadata, ServiceContext serviceContext) {
    super(metadata, null, serviceContext, null);
  }

  /**
   * The class named in the metadata, loaded by the thread's context class loader.
   *
   * @throws ClassNotFoundException when there is no such class
   */
  @Override
  protected Class<? extends AppianSmartService> getActivityClass() throws ClassNotFoundException {
    String name = getMetadata().getJavaActivityClassname();
    if (name == null) {
      throw new ClassNotFoundException("No activity class is named");
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Class<?> type = Class.forName(name, true, loader != null ? loader : getClass().getClassLoader());
    if (!AppianSmartService.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("The activity class " + name + " is not a smart service");
    }
    return type.asSubclass(AppianSmartService.class);
  }
}
