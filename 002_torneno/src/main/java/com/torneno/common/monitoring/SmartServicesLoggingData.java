package com.torneno.common.monitoring;

import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;

/**
 * Record of one execution of a smart service: what ran, for whom, and how long it took.
 */
public class SmartServicesLoggingData extends LoggingData {
  private final ActivityExecutionMetadata metadata;

  public SmartServicesLoggingData(ActivityExecutionMetadata metadata, long totalTime) {
    super(totalTime);
    this.metadata = metadata;
  }

  public ActivityExecutionMetadata getMetadata() {
    return metadata;
  }
}
