/*
 * Maps each configurable work manager name to the class that is instantiated reflectively for it,
 * running work either in the caller's thread or on a pool.
 */
package com.torneno.common.mapreduce.lib.map;

import commonj.work.WorkManager;

enum AppianWorkManagerType {
  SERIAL(InternalSerialWorkManager.class),
  PARALLEL(InternalMultithreadedWorkManager.class)
  ;

  private final Class<? extends WorkManager> clazz;

  AppianWorkManagerType(Class<? extends WorkManager> clazz) {
    this.clazz = clazz;
  }

  public Class<? extends WorkManager> getWorkManagerClass() {
    return this.clazz;
  }
}
