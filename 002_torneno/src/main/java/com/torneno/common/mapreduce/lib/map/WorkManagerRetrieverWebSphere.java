/*
 * Looks up the WebSphere default work manager by its JNDI name, which has no component environment
 * prefix.
 */
package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkManager;

class WorkManagerRetrieverWebSphere extends WorkManagerRetriever {
  private static final String WEBSPHERE_DEFAULT_WM_JNDI = "wm/default";

  @Override
  public WorkManager initializeWorkManager() throws Exception {
    WorkManager workManager = (WorkManager) lookup(WEBSPHERE_DEFAULT_WM_JNDI);

    // Null is turned into an exception so the retriever loop logs it as a failure instead of
    // skipping it silently.
    if (workManager == null)
      throw new NullPointerException("Cannot use null WorkManager");

    return workManager;
  }

  @Override
  protected String getVendor() {
    return "WebSphere";
  }
}
