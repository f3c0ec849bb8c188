/*
 * Gathers the timing records of report evaluations into a single shared summary and into a details
 * map keyed by feature key. Each record is first written as a trace line when that logger has info
 * enabled, then added to the summary, then passed to the inherited recordDetailedData. Both
 * holders are static, so every instance of this collector feeds the same data.
 * getAndResetDetailsData swaps in an empty map and hands back the filled one.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Collects the times of report evaluations: one summary of all of them, and details per report. Each record
 * is a name and a time in milliseconds.
 */
public class ReportAggregatedDataCollector extends AggregatedDataCollector<ProductMetricsLoggingData, ProductMetricsAggregatedData, String> {

    /**
     * Static and final, so it is shared by all instances and is never replaced, unlike the details
     * map.
     */
    private static final ProductMetricsAggregatedData summaryData = new ProductMetricsAggregatedData("summary");
    /**
     * Not final, because getAndResetDetailsData replaces it with a fresh map.
     */
    private static ConcurrentHashMap<String, ProductMetricsAggregatedData> detailedData = new ConcurrentHashMap<>();

    @Override
    public void recordData(ProductMetricsLoggingData loggingData) {
        Logger traceLogger = AggregatedDataCollectorType.REPORT.getTraceLogger();
        if (traceLogger.isInfoEnabled()) {
            // The trace line is built from the summary before this record is added to it.
            traceLogger.info(summaryData.getTraceLine(loggingData));
        }
        summaryData.recordData(loggingData);
        recordDetailedData(loggingData.getFeatureKey(), loggingData);
    }

    @Override
    public ProductMetricsAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<String, ProductMetricsAggregatedData> getDetailsData() {
        return detailedData;
    }

    @Override
    protected ConcurrentHashMap<String, ProductMetricsAggregatedData> getAndResetDetailsData() {
        ConcurrentHashMap<String, ProductMetricsAggregatedData> oldDetailedData = detailedData;
        // Records that arrive after this assignment go into the new map, and the old map is
        // returned to the caller.
        detailedData = new ConcurrentHashMap<>();
        return oldDetailedData;
    }

    @Override
    protected ProductMetricsAggregatedData createNewAggregatedData(String key, ProductMetricsLoggingData loggingData) {
        // The logging data is ignored here, so a details row is named only by its feature key.
        return new ProductMetricsAggregatedData(key);
    }
}
