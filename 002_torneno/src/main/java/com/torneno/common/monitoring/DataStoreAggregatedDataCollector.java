/*
 * Aggregates data store call timings into one shared summary plus per-label detail buckets.
 * recordData totals the three phase times and feeds the summary. It then normalises the operation
 * name and builds a "store?entity?operation" label, which the inherited recordDetailedData uses as
 * the detail key. Both aggregates live in static fields, so every instance reads and writes the
 * same data. getAndResetDetailsData hands back the current detail map and starts a fresh one.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;

public class DataStoreAggregatedDataCollector extends AggregatedDataCollector<DataStoreLoggingData, DataStoreAggregatedData, String> {

    private static DataStoreAggregatedData summaryData = new DataStoreAggregatedData("summary", "summary", "summary");
    private static ConcurrentHashMap<String, DataStoreAggregatedData> detailedData = new ConcurrentHashMap<>();

    static final String WRITE_TEXT = "Write to data store";
    static final String VERIFY_TEXT = "Verify data store";
    static final String DELETE_TEXT = "Delete from data store";
    static final String SQL_TEXT = "SQL against data store";
    static final String QUERY_TEXT = "Query from data store";
    private static final String LABEL_SEPARATOR = "?";

    @Override
    public void recordData(DataStoreLoggingData loggingData) {
        // The total is the plain sum of the phases, e.g. 5 + 40 + 3 ms gives 48 ms, and is set
        // before the summary sees the record.
        long totalTime = loggingData.getPrepareTime() + loggingData.getExecuteTime() + loggingData.getTransformTime();
        loggingData.setTotalTime(totalTime);
        // The summary is fed before the name is rewritten below, so it receives the caller's
        // original operation name.
        summaryData.recordData(loggingData);
        String operationName = loggingData.getOperationName();
        switch (loggingData.getOperation()) {
        case WRITE:
            loggingData.setOperationName(WRITE_TEXT);
            break;
        case VERIFY:
            loggingData.setOperationName(VERIFY_TEXT);
            break;
        case DELETE:
            loggingData.setOperationName(DELETE_TEXT);
            break;
        case SQL:
            loggingData.setOperationName(SQL_TEXT);
            break;
        // Queries keep a caller-supplied name, so each named query gets its own detail bucket;
        // only unnamed ones fall under the shared query text.
        case QUERY:
            if (operationName == null) {
                loggingData.setOperationName(QUERY_TEXT);
            }
            break;
        default:
            break;
        }
        String dataStore = loggingData.getDataStore();
        String entity = loggingData.getEntity();
        // For example store "primary", entity "orders" and a WRITE give "primary?orders?Write to
        // data store"; a null part appears as "null".
        String label = dataStore + LABEL_SEPARATOR + entity + LABEL_SEPARATOR + loggingData.getOperationName();
        recordDetailedData(label, loggingData);
    }

    @Override
    public DataStoreAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<String, DataStoreAggregatedData> getDetailsData() {
        return detailedData;
    }

    @Override
    protected ConcurrentHashMap<String, DataStoreAggregatedData> getAndResetDetailsData() {
        ConcurrentHashMap<String, DataStoreAggregatedData> oldDetailedData = detailedData;
        // Swapping the reference rather than clearing leaves the returned map intact for the
        // caller while new records go into the empty one.
        detailedData = new ConcurrentHashMap<String, DataStoreAggregatedData>();
        return oldDetailedData;
    }

    @Override
    protected DataStoreAggregatedData createNewAggregatedData(String key, DataStoreLoggingData loggingData) {
        // The three parts are taken from the logging data in the order recordData joined them,
        // since the names themselves may contain the separator.
        return new DataStoreAggregatedData(loggingData.getDataStore(), loggingData.getEntity(), loggingData.getOperationName());
    }

}
