/*
 * Routes each LDAP logging record into one process-wide summary aggregate and into a per-operation
 * aggregate, first writing a raw trace line when tracing is enabled. Both the summary object and
 * the detail map are static, so every collector instance feeds and reads the same data.
 * getAndResetDetailsData swaps in a fresh map and hands back the old one.
 */
package com.torneno.common.monitoring.ldap;

import com.torneno.common.monitoring.AggregatedDataCollector;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class LdapAggregatedDataCollector extends AggregatedDataCollector<LdapLoggingData, LdapAggregatedData, String> {

  public static final Logger TRACE_LOG = Logger.getLogger("com.appian.perflogs.ldap-trace");

  private final static LdapAggregatedData summaryData = new LdapAggregatedData();
  private static ConcurrentHashMap<String, LdapAggregatedData> detailedDataMap;

  static {
    detailedDataMap = new ConcurrentHashMap<String, LdapAggregatedData>();
  }

  @Override
  public void recordData(LdapLoggingData loggingData) {
    if (TRACE_LOG.isInfoEnabled()) {
      // The trace line is built from the record alone, so using summaryData here reads none of its
      // counters; the info-level check skips building the list when tracing is off.
      TRACE_LOG.info(summaryData.getTraceLine(loggingData));
    }
    summaryData.recordData(loggingData);
    // The operation name keys the detail aggregates; createNewAggregatedData below builds one that
    // carries this name in its OPERATION column.
    recordDetailedData(loggingData.getOperation(), loggingData);
  }

  @Override
  public LdapAggregatedData getSummaryData() {
    return summaryData;
  }

  @Override
  public ConcurrentHashMap<String, LdapAggregatedData> getDetailsData() {
    return detailedDataMap;
  }

  @Override
  protected ConcurrentHashMap<String, LdapAggregatedData> getAndResetDetailsData() {
    // Records arriving after the swap land in the new map, while the caller receives the old map
    // with everything collected before it.
    ConcurrentHashMap<String, LdapAggregatedData> oldDetailedDataMap = detailedDataMap;
    detailedDataMap = new ConcurrentHashMap<String, LdapAggregatedData>();
    return oldDetailedDataMap;
  }

  @Override
  protected LdapAggregatedData createNewAggregatedData(String operation, LdapLoggingData loggingData) {
    return new LdapAggregatedData(operation);
  }
}
