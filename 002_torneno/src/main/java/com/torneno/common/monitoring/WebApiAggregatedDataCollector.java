/*
 * Routes each web API record to three places: the trace logger when it is at INFO, one shared
 * summary aggregate, and a detail aggregate keyed by the call's UUID. Records with a null UUID are
 * traced but not aggregated. Both aggregates are static, so every collector instance shares them.
 * getAndResetDetailsData swaps in an empty map, while the summary object is final and is never
 * replaced.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class WebApiAggregatedDataCollector extends AggregatedDataCollector<WebApiLoggingData, WebApiAggregatedData, String> {
    public static final Logger TRACE_LOG = Logger.getLogger("com.appian.perflogs.web-api-trace");

    private static final WebApiAggregatedData summaryData = new WebApiAggregatedData();
    private static ConcurrentHashMap<String, WebApiAggregatedData> detailedDataMap = new ConcurrentHashMap<>();

    @Override
    public void recordData(WebApiLoggingData loggingData) {
        String uuid = loggingData.getUuid();

        // The trace line is built only when INFO is enabled, which avoids building the list for
        // every call. summaryData is used for this only because getTraceLine reads nothing but the
        // record.
        if (TRACE_LOG.isInfoEnabled()) {
            TRACE_LOG.info(summaryData.getTraceLine(loggingData));
        }

        if (uuid != null) {
            summaryData.recordData(loggingData);
            recordDetailedData(uuid, loggingData);
        }
    }

    @Override
    public WebApiAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<String, WebApiAggregatedData> getDetailsData() {
        return detailedDataMap;
    }

    @Override
    protected ConcurrentHashMap<String, WebApiAggregatedData> getAndResetDetailsData() {
        // The old map goes to the caller, and any record arriving after the swap lands in the new
        // map.
        ConcurrentHashMap<String, WebApiAggregatedData> oldDetailedDataMap = detailedDataMap;
        detailedDataMap = new ConcurrentHashMap<>();
        return oldDetailedDataMap;
    }

    @Override
    protected WebApiAggregatedData createNewAggregatedData(String key, WebApiLoggingData loggingData) {
        // A new detail aggregate takes its alias, username and method from the record that creates
        // it, with the key as its UUID.
        return new WebApiAggregatedData(key, loggingData.getUrlAlias(), loggingData.getUsername(), loggingData.getHttpMethod());
    }
}
