/*
 * Looks up the WebLogic default work manager in JNDI under the component environment name.
 */
package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkManager;

class WorkManagerRetrieverWebLogic extends WorkManagerRetriever {
  private static final String WEBLOGIC_DEFAULT_WM_JNDI = "java:comp/env/wm/default";

  @Override
  public WorkManager initializeWorkManager() throws Exception {
    WorkManager workManager = (WorkManager) lookup(WEBLOGIC_DEFAULT_WM_JNDI);

    // A null binding becomes an exception so the search records it; a binding that is not a
    // WorkManager fails the cast above and is recorded the same way.
    if (workManager == null)
      throw new NullPointerException("Cannot use null WorkManager");

    return workManager;
  }

  @Override
  protected String getVendor() {
    return "WebLogic";
  }
}
