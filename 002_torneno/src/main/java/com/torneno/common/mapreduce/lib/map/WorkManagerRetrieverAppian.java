/*
 * Supplies the built-in work manager chosen by the suite's defaultWorkManager setting, and counts
 * it as preferred only when no JNDI naming context is available.
 */
package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkManager;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

class WorkManagerRetrieverAppian extends WorkManagerRetriever {

  @Override
  public WorkManager initializeWorkManager() throws Exception {
    WorkManager workManager = null;

    String type = config.getDefaultWorkManager();

    try {
      // valueOf is case-sensitive, so only SERIAL or PARALLEL selects a class; any other value,
      // including null, throws and falls back to the multithreaded manager.
      Class<? extends WorkManager> wmc = AppianWorkManagerType.valueOf(type).getWorkManagerClass();
      workManager = wmc.newInstance();
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not instantiate configured WorkManager", e);
      }
      workManager = new InternalMultithreadedWorkManager();
    }
    return workManager;
  }

  @Override
  protected String getVendor() {
    return "Appian";
  }

  @Override
  protected boolean isPreferredProvider() {
    return isJavaSE();
  }

  /**
   * Treats failure to create or read an InitialContext as running outside an application server.
   */
  private static boolean isJavaSE() {
    try {
      Context c = new InitialContext();
      c.getEnvironment();
    } catch (NamingException e) {
      return true;
    }
    return false;
  }

}
