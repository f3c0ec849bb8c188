package com.torneno.environments.core;

import com.torneno.core.configuration.PortableTracingConfiguration;

/**
 * Tracing settings at their defaults: the batch span processor takes the default queue size,
 * batch size and exporter timeout.
 */
public class DefaultTracingConfiguration implements PortableTracingConfiguration {

  @Override
  public int getBatchSpanProcessorMaxQueueSize() {
    return BATCH_SPAN_PROCESSOR_DEFAULT_MAX_QUEUE_SIZE;
  }

  @Override
  public int getBatchSpanProcessorMaxExportBatchSize() {
    return BATCH_SPAN_PROCESSOR_DEFAULT_MAX_EXPORT_BATCH_SIZE;
  }

  @Override
  public long getBatchSpanProcessorExporterTimeoutInMillis() {
    return BATCH_SPAN_PROCESSOR_DEFAULT_EXPORTER_TIMEOUT_IN_MILLIS;
  }
}
