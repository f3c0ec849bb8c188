/*
 * Adapts the container work manager held by UnattendedRequestPollerRa to a WorkManager through
 * WorkManagerJCAWrapper.
 */
package com.torneno.common.mapreduce.lib.map;

import com.torneno.ra.workpoller.UnattendedRequestPollerRa;

import commonj.work.WorkManager;

/**
 * Retrieves JBoss server WorkManager
 */
class WorkManagerRetrieverJBoss extends WorkManagerRetriever {
  @Override
  public WorkManager initializeWorkManager() throws Exception {
    // Throws instead of returning null, so the failure is recorded and logged if no manager is
    // found at all; a null return would be skipped without a message.
    if (UnattendedRequestPollerRa.getContainerWorkManager() == null) {
      LOG.warn("Unable to load WorkManager from UnattendedRequestPollerRa");
      throw new Exception("Unable to load WorkManager from UnattendedRequestPollerRa");
    }
    LOG.debug("Able to load WorkManager from UnattendedRequestPollerRa");
    return new WorkManagerJCAWrapper(UnattendedRequestPollerRa.getContainerWorkManager());
  }

  @Override
  protected String getVendor() {
    return "JBoss";
  }
}
