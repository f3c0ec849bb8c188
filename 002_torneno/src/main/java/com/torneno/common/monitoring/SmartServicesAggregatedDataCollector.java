/*
 * Routes each smart-service execution into one shared summary aggregate and into a details
 * aggregate keyed by activity class name. It also writes a trace row when the trace logger has
 * INFO enabled. Both aggregates live in static fields, so every instance of this collector shares
 * them. getAndResetDetailsData swaps in a fresh map and hands back the old one.
 * createNewAggregatedData builds a details entry labelled with its key.
 */
package com.torneno.common.monitoring;

import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SmartServicesAggregatedDataCollector extends AggregatedDataCollector<SmartServicesLoggingData, SmartServicesAggregatedData, String> {
  private static SmartServicesAggregatedData summaryData = new SmartServicesAggregatedData("summary");
  private static ConcurrentHashMap<String, SmartServicesAggregatedData> detailedData = new ConcurrentHashMap<>();

  @Override
  public void recordData(SmartServicesLoggingData loggingData) {
    ActivityExecutionMetadata metadata = loggingData.getMetadata();
    // A null class name is grouped under unknown, so the details key is never null;
    // ConcurrentHashMap rejects null keys.
    String className = metadata.getJavaActivityClassname() == null ? "unknown" : metadata.getJavaActivityClassname();

    summaryData.recordData(loggingData);
    recordDetailedData(className, loggingData);

    // Trace-level record
    Logger traceLogger = AggregatedDataCollectorType.SMART_SERVICES.getTraceLogger();
    // Checking isInfoEnabled first avoids building the row list when trace logging is off.
    if (traceLogger.isInfoEnabled()) {
      // summaryData only formats the row here; getTraceLine reads the logging data, not the
      // aggregate's counters.
      traceLogger.info(summaryData.getTraceLine(loggingData));
    }
  }

  @Override
  public SmartServicesAggregatedData getSummaryData() {
    return summaryData;
  }

  @Override
  public ConcurrentHashMap<String, SmartServicesAggregatedData> getDetailsData() {
    return detailedData;
  }

  @Override
  protected ConcurrentHashMap<String, SmartServicesAggregatedData> getAndResetDetailsData() {
    ConcurrentHashMap<String, SmartServicesAggregatedData> oldDetailedData = detailedData;
    // The caller receives the old map, and later records go into the new one. The summary
    // aggregate is not replaced by this method.
    detailedData = new ConcurrentHashMap<>();
    return oldDetailedData;
  }

  @Override
  protected SmartServicesAggregatedData createNewAggregatedData(String className, SmartServicesLoggingData loggingData) {
    // The key becomes the label, so a details row reports the class name, or unknown, in its
    // SMART_SERVICE_NAME column.
    return new SmartServicesAggregatedData(className);
  }
}
