/*
 * Turns one engine's parsed gateway results into CSV rows. Each gateway becomes one row whose
 * cells follow EngineSummaryColumn order, with the engine name repeated in the Gateway Name
 * column. Any unset value is written as an empty string. The static column list puts Timestamp
 * before those labels and feeds the Layout header.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

public class EngineSummaryMetrics{
  /**
   * Built once at class load and holds one more entry than each data row: Timestamp, which the
   * rows produced here do not contain.
   */
  private static final List<String> engineSummaryColumnNames = new ArrayList<String>();
  static {
	engineSummaryColumnNames.add("Timestamp");
	for (EngineSummaryColumn column : EngineSummaryColumn.values()) {
	  engineSummaryColumnNames.add(column.getColumnName());
	}
  }

  /**
   * Declaration order fixes both the header order and the cell order, so reordering the constants
   * changes the CSV columns.
   */
  public static enum EngineSummaryColumn {
	GATEWAY_NAME("Gateway Name"),
	GATEWAY_ID("Gateway ID"),
	HOSTNAME("Hostname"),
	SIZE_ON_DISK("Size on Disk (MB)"),
	TRANSACTION_COUNT("Transaction Count"),
	CHAIN_STATUS("Chain Status"),
	UPTIME("Uptime (s)"),
	RESPONSE_TIME("Response Time (ms)");

	private String label;

	EngineSummaryColumn(String label) {
	  this.label = label;
	}

	public String getColumnName() {
	  return label;
	}
  }

  public static class Layout extends CsvLayout {
	public Layout() {
	  super(engineSummaryColumnNames, true);
	}
  }

  private String name;
  /**
   * Starts empty and is appended to from outside through getGateways. An engine with no gateways
   * yields no rows.
   */
  private List<EngineGatewaySummaryMetrics> gateways = new ArrayList<EngineGatewaySummaryMetrics>();

  public List<List<Object>> getMetricsAsLists() {
	List<List<Object>> dataList = new ArrayList<List<Object>>();
	for(EngineGatewaySummaryMetrics gateway : gateways) {
	  dataList.add(getGatewayMetricsAsList(gateway));
	}
	return dataList;
  }

  public List<Object> getGatewayMetricsAsList(EngineGatewaySummaryMetrics gateway) {
	List<Object> data = new ArrayList<Object>();
	for (EngineSummaryColumn column : EngineSummaryColumn.values()) {
	  data.add(getDataForColumn(column, gateway));
	}
	return data;
  }

  /**
   * Example: a gateway with id 3 and no uptime gives 3 for GATEWAY_ID and an empty string for
   * UPTIME, so a row never contains null.
   */
  public Object getDataForColumn(EngineSummaryColumn column, EngineGatewaySummaryMetrics gateway) {
	switch (column) {
	case CHAIN_STATUS :
	  return gateway.getChainStatus() != null? gateway.getChainStatus() : "";
	case GATEWAY_ID :
	  return gateway.getId() != null? gateway.getId() : "";
	case GATEWAY_NAME :
	  return getName() != null ? getName() : "";
	case HOSTNAME :
	  return gateway.getHostname() != null? gateway.getHostname() : "";
	case RESPONSE_TIME :
	  return gateway.getReponseTime() != null? gateway.getReponseTime() : "";
	case SIZE_ON_DISK :
	  return gateway.getSizeOnDisk() != null? gateway.getSizeOnDisk() : "";
	case TRANSACTION_COUNT:
	  return gateway.getTransactionCount() != null? gateway.getTransactionCount() : "";
	case UPTIME:
	  return gateway.getUptime() != null? gateway.getUptime(): "";
	default :
	  return "";
	}
  }

  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public List<EngineGatewaySummaryMetrics> getGateways() {
	return gateways;
  }

  public void setGateways(List<EngineGatewaySummaryMetrics> gateways) {
	this.gateways = gateways;
  }

  @Override
  public String toString() {
	return "EngineSummaryMetrics [name=" + name + ", gateways=" + gateways
	    + "]";
  }

}
