/*
 * Base for collectors that aggregate LoggingData records into one summary object and a map of
 * per-key detail objects of type A. Subclasses supply the storage and the factory for new
 * aggregates. The get-and-reset methods turn those aggregates into value lists for the SUMMARY and
 * DETAILS levels.
 */
package com.torneno.common.monitoring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AggregatedDataCollector<L extends LoggingData, A extends AggregatedData, K> {

    public abstract void recordData(final L loggingData);

    public abstract A getSummaryData();

    public abstract ConcurrentHashMap<K, A> getDetailsData();

    protected abstract ConcurrentHashMap<K, A> getAndResetDetailsData();

    protected abstract A createNewAggregatedData(final K key, final L loggingData);

    public List<Object> getAndResetSummary() throws Exception {
        return getSummaryData().getAndReset(AggregatedData.MonitoringLevel.SUMMARY);
    }

    /**
     * A null map from getAndResetDetailsData yields an empty list instead of null.
     */
    public List<List<Object>> getAndResetDetails() throws Exception {
        Map<?, A> detailsData = getAndResetDetailsData();

        if (detailsData == null) {
            return new ArrayList<List<Object>>();
        }

        return AggregatedData.getAndResetDetails(detailsData.values());
    }

    /**
     * Uses get, then create, then putIfAbsent: if another thread inserted first, its record is
     * kept and the new one is dropped, so every caller records into the single stored record for
     * the key.
     */
    protected void recordDetailedData(final K key, final L loggingData) {
        ConcurrentHashMap<K, A> detailsData = getDetailsData();
        A detailedRecord = detailsData.get(key);
        if (detailedRecord == null) {
            detailedRecord = createNewAggregatedData(key, loggingData);
            A alreadyExists = detailsData.putIfAbsent(key, detailedRecord);
            detailedRecord = (alreadyExists != null ? alreadyExists : detailedRecord);
        }
        detailedRecord.recordData(loggingData);
    }

}
