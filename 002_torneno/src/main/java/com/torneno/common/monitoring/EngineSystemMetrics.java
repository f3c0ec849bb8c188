/*
 * Extends the shared system metrics with an engine count and engine error tallies, and renders
 * them as one CSV row in EngineSystemMetricsColumn order. In the header, Timestamp comes before
 * that row. Load average, core count, memory and swap come from inherited fields. Memory and swap
 * are converted to megabytes and the load average is rounded to three decimals through
 * MetricsUtil. The engine-specific counters are returned exactly as stored.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

public class EngineSystemMetrics extends SystemMetrics {

  private static final long serialVersionUID = 1L;
  /**
   * Filled in the static block with Timestamp first and then every enum label, giving the Layout
   * header thirteen columns against twelve data cells.
   */
  private static final List<String> engineSystemMetricsColumnNames = new ArrayList<String>();

  static {
	engineSystemMetricsColumnNames.add("Timestamp");
	for (EngineSystemMetricsColumn column : EngineSystemMetricsColumn.values()) {
	  engineSystemMetricsColumnNames.add(column.getColumnName());
	}
  }

  /**
   * Both reset overrides only call the parent, so they add nothing to its behaviour.
   */
  @Override
  protected void reset() {
	super.reset();
  }

  @Override
  protected void resetTransientStatistics() {
	super.resetTransientStatistics();
  }

  /**
   * Constant order is the CSV column order for both the Layout header and getStatsAsList, so the
   * two stay aligned only while this order is used for both.
   */
  public static enum EngineSystemMetricsColumn {
	LOAD_AVERAGE("Load Average"),
	ENGINE_COUNT("Configured Engine Count"),
	NB_CPU_CORES("CPU Core Count"),
	MEMORY_TOTAL("Total System Memory (MB)"),
	MEMORY_USED("Used System Memory (MB)"),
	SWAP_TOTAL("Total Swap Space (MB)"),
	SWAP_USED("Used Swap Space (MB)"),
	ROLLBACKS("Rollbacks"),
	TRANSACTION_REPLY_ERROR("Transaction Replay Errors"),
	WRITE_TO_DISK_ERROR("Write To Disk Errors"),
	UPDATE_ERROR("Incremental Update Errors"),
	REPLICATION_FAILURE("Replication Failures");

	private String label;

	EngineSystemMetricsColumn(String label) {
	  this.label = label;
	}

	public String getColumnName() {
	  return label;
	}
  }

  /**
   * The header comes from the static column list, which is complete before any Layout can be
   * constructed because the static block runs at class initialisation.
   */
  public static class Layout extends CsvLayout {
	public Layout() {
	  super(engineSystemMetricsColumnNames, true);
	}
  }

  /**
   * Engine counters are plain longs set through the setters and reported without conversion; all
   * default to 0 until set.
   */
  private long engineCount;
  private long rollbacks;
  private long transactionReplayErrors;
  private long writeToDiskErrors;
  private long updateErrors;
  private long replicationFailures;

  /**
   * Builds one cell per enum constant, twelve in all, by calling getDataForColumn, and leaves the
   * Timestamp out.
   */
  public List<Object> getStatsAsList() {
	List<Object> dataList = new ArrayList<Object>();
	for (EngineSystemMetricsColumn column : EngineSystemMetricsColumn.values()) {
	  dataList.add(getDataForColumn(column));
	}
	return dataList;
  }

  /**
   * Every constant has a case, so the default null is reached only if a new constant is added
   * without one.
   */
  public Object getDataForColumn(EngineSystemMetricsColumn column) {
	switch (column) {
	case LOAD_AVERAGE :
	  // loadAverage, nbCpuCores, memoryTotal, memoryUsed, swapTotal and swapUsed are inherited
	  // fields; this method only formats them.
	  return MetricsUtil.roundToThreeDecimals(loadAverage);
	case NB_CPU_CORES :
	  return nbCpuCores;
	case MEMORY_TOTAL :
	  // Converted so the values match the (MB) labels on the memory and swap columns.
	  return MetricsUtil.toMegabytes(memoryTotal);
	case MEMORY_USED :
	  return MetricsUtil.toMegabytes(memoryUsed);
	case SWAP_TOTAL :
	  return MetricsUtil.toMegabytes(swapTotal);
	case SWAP_USED :
	  return MetricsUtil.toMegabytes(swapUsed);
	case ENGINE_COUNT :
	  return engineCount;
	case REPLICATION_FAILURE :
	  return replicationFailures;
	case ROLLBACKS :
	  return rollbacks;
	case TRANSACTION_REPLY_ERROR :
	  return transactionReplayErrors;
	case UPDATE_ERROR :
	  return updateErrors;
	case WRITE_TO_DISK_ERROR :
	  return writeToDiskErrors;
	default :
	  return null;
	}
  }

  public long getEngineCount() {
	return engineCount;
  }

  public void setEngineCount(long engineCount) {
	this.engineCount = engineCount;
  }

  public long getRollbacks() {
	return rollbacks;
  }

  public void setRollbacks(long rollbacks) {
	this.rollbacks = rollbacks;
  }

  public long getTransactionReplayErrors() {
	return transactionReplayErrors;
  }

  public void setTransactionReplayErrors(long transactionReplayErrors) {
	this.transactionReplayErrors = transactionReplayErrors;
  }

  public long getWriteToDiskErrors() {
	return writeToDiskErrors;
  }

  public void setWriteToDiskErrors(long writeToDiskErrors) {
	this.writeToDiskErrors = writeToDiskErrors;
  }

  public long getUpdateErrors() {
	return updateErrors;
  }

  public void setUpdateErrors(long updateErrors) {
	this.updateErrors = updateErrors;
  }

  public long getReplicationFailures() {
	return replicationFailures;
  }

  public void setReplicationFailures(long replicationFailures) {
	this.replicationFailures = replicationFailures;
  }
}
