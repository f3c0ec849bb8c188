/*
 * Builds Spring's GlassFish work manager executor and adapts it to the WorkManager type through
 * WorkManagerJCAWrapper.
 */
package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkManager;

import org.springframework.jca.work.glassfish.GlassFishWorkManagerTaskExecutor;

/**
 * Retrieves the GlassFish server WorkManager
 */
class WorkManagerRetrieverGlassFish extends WorkManagerRetriever {
  @Override
  public WorkManager initializeWorkManager() throws Exception {
    GlassFishWorkManagerTaskExecutor wm = new GlassFishWorkManagerTaskExecutor();
    // Initialization errors escape to the retriever loop, which records them and moves on to the
    // next vendor.
    wm.afterPropertiesSet();
    return new WorkManagerJCAWrapper(wm);
  }

  @Override
  protected String getVendor() {
    return "GlassFish";
  }
}
