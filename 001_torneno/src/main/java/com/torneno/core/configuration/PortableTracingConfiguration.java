package com.torneno.core.configuration;

import com.torneno.core.expr.AppianScriptContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Only the three batch span processor getters are abstract, so every implementation must supply
 * them. The constants below are available as their values.
 */
public interface PortableTracingConfiguration {

    int BATCH_SPAN_PROCESSOR_DEFAULT_MAX_QUEUE_SIZE = 4096;
    /**
     * 1024 is at most the 4096 queue size, which keeps the batch-size-not-above-queue-size rule.
     */
    int BATCH_SPAN_PROCESSOR_DEFAULT_MAX_EXPORT_BATCH_SIZE = 1024;
    /**
     * 20,000 ms is 20 s.
     */
    int BATCH_SPAN_PROCESSOR_DEFAULT_EXPORTER_TIMEOUT_IN_MILLIS = 20_000;

    /**
     * Checks if debugging is enabled for the given tracing context based on the runtime configuration.
     *
     * @param tracingContext the name of the tracing context to be checked.
     * @return {@code true} if debugging is enabled for the tracing context; {@code false} otherwise.
     */
    default boolean getTracingContextDeubgEnabled(String tracingContext) {
        return false;
    }

    /**
     * Function to get the watched trace set to tie traces to it.
     *
     * @return set of watched traces
     */
    default Set<String> getWatchedTraceSet(AppianScriptContext ctx) {
        // The context is ignored here. An empty set means no trace is watched.
        return Collections.emptySet();
    }

    /**
     * Function to get the collector for the enabled exporter if there is one enabled.
     *
     * @return the collector for the enabled exporter
     */
    default String getCollector() throws IOException {
        // An empty string stands for no enabled exporter.
        return "";
    }

    /**
     * Defines the maximum queue size for the {@code io.opentelemetry.sdk.trace.export.BatchSpanProcessor}.
     *
     * @return the maximum queue size for the {@code io.opentelemetry.sdk.trace.export.BatchSpanProcessor}.
     */
    int getBatchSpanProcessorMaxQueueSize();

    /**
     * Defines the maximum batch size, which must be smaller or equal to the
     * {@link PortableTracingConfiguration#getBatchSpanProcessorMaxQueueSize()}.
     *
     * @return the maximum batch size for the {@code io.opentelemetry.sdk.trace.export.BatchSpanProcessor}.
     */
    int getBatchSpanProcessorMaxExportBatchSize();

    /**
     * Defines the maximum amount of time an exporter can take in milliseconds before timeout.
     *
     * @return the maximum amount of time an exporter can take in milliseconds before timeout.
     */
    long getBatchSpanProcessorExporterTimeoutInMillis();
}
