package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Collects interface evaluations: one summary of all of them, and details per interface, keyed by
 * the identity of the record dashboard, report, form or internal interface evaluated.
 */
public class SailAggregatedDataCollector extends AggregatedDataCollector<SailXrayLoggingData, SailAggregatedData, SailXrayLoggingData.Key> {

    private static final SailAggregatedData summaryData = new SailAggregatedData(null);
    private static ConcurrentHashMap<SailXrayLoggingData.Key, SailAggregatedData> detailedDataMap = new ConcurrentHashMap<>();

    @Override
    public void recordData(SailXrayLoggingData loggingData) {
        Logger traceLogger = AggregatedDataCollectorType.SAIL.getTraceLogger();
        if (traceLogger.isInfoEnabled()) {
            traceLogger.info(summaryData.getTraceLine(loggingData));
        }
        summaryData.recordData(loggingData);
        recordDetailedData(loggingData.getKey(), loggingData);
    }

    @Override
    public SailAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<SailXrayLoggingData.Key, SailAggregatedData> getDetailsData() {
        return detailedDataMap;
    }

    @Override
    protected ConcurrentHashMap<SailXrayLoggingData.Key, SailAggregatedData> getAndResetDetailsData() {
        ConcurrentHashMap<SailXrayLoggingData.Key, SailAggregatedData> oldDetailedDataMap = detailedDataMap;
        detailedDataMap = new ConcurrentHashMap<>();
        return oldDetailedDataMap;
    }

    @Override
    protected SailAggregatedData createNewAggregatedData(SailXrayLoggingData.Key key, SailXrayLoggingData loggingData) {
        // The first evaluation of an interface names its details row.
        return new SailAggregatedData(loggingData);
    }
}
