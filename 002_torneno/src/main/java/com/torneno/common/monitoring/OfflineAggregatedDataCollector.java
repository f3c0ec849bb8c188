/*
 * Feeds offline records into one shared aggregate, and first writes each record as a trace line
 * when trace logging is on. The aggregate is static, so every collector instance records into and
 * reports the same object. No per-key details are kept, because both details methods return null.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Collector for offline data.
 */
public class OfflineAggregatedDataCollector extends AggregatedDataCollector<OfflineLoggingData, OfflineAggregatedData, String> {
    private static OfflineAggregatedData summaryData = new OfflineAggregatedData();

    @Override
    public void recordData(OfflineLoggingData loggingData) {
        Logger traceLogger = AggregatedDataCollectorType.OFFLINE.getTraceLogger();
        if (traceLogger.isInfoEnabled()) {
            traceLogger.info(summaryData.getTraceLine(loggingData));
        }
        summaryData.recordData(loggingData);
    }

    @Override
    public OfflineAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<String, OfflineAggregatedData> getDetailsData() {
        return null;
    }

    @Override
    protected ConcurrentHashMap<String, OfflineAggregatedData> getAndResetDetailsData() {
        return null;
    }

    @Override
    protected OfflineAggregatedData createNewAggregatedData(String featureKey, OfflineLoggingData loggingData) {
        // The key and the record are ignored; each call yields a new aggregate.
        return new OfflineAggregatedData();
    }
}
