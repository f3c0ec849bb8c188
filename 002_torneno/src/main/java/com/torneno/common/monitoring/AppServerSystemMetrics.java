/*
 * Holds one row of the application server's metrics for a CSV log. The static header list is
 * Timestamp followed by each enum column name, and Layout hands it to CsvLayout. Between resets, a
 * collector fills the JVM figures through the setters and appends to the other-names list.
 * getStatsAsList then returns the values in enum order. The previous collection totals are not
 * reset, so they carry from one update to the next.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Host system figures plus the application server's JVM figures: threads, heap and memory pools,
 * garbage collections since the previous update, and HTTP sessions. Memory pools and garbage
 * collectors of no known name are listed by name in the last column.
 */
public class AppServerSystemMetrics extends SystemMetrics {

  private static final long serialVersionUID = 1L;
  /**
   * Built once when the class loads. Header order must match getStatsAsList, which it does because
   * both walk the enum values in declaration order.
   */
  private static final List<String> appServerSystemMetricsColumnNames = new ArrayList<String>();

  static {
    appServerSystemMetricsColumnNames.add("Timestamp");
    for (AppServerSystemMetricsColumn column : AppServerSystemMetricsColumn.values()) {
      appServerSystemMetricsColumnNames.add(column.getColumnName());
    }
  }

  /**
   * Declaration order is the CSV column order for the header and for every row. Adding, removing
   * or reordering a constant changes the log's layout, and each new constant needs a case in
   * getDataForColumn.
   */
  public static enum AppServerSystemMetricsColumn {
    LOAD_AVERAGE("Load Average"),
    NB_CPU_CORES("CPU Core Count"),
    MEMORY_TOTAL("Total System Memory (MB)"),
    MEMORY_USED("Used System Memory (MB)"),
    SWAP_TOTAL("Total Swap Space (MB)"),
    SWAP_USED("Used Swap Space (MB)"),
    TOTAL_THREADS("Total Thread Count"),
    DAEMON_THREADS("Daemon Thread Count"),
    HEAP_USED("Used Heap Space (MB)"),
    HEAP_AVAILABLE("Available Heap Space (MB)"),
    TENURED_USED_AFTER_COLLECTION("Used Tenured Space After Collection (MB)"),
    TENURED_USED("Used Tenured Space (MB)"),
    TENURED_AVAILABLE("Available Tenured Space (MB)"),
    PERM_USED("Used Perm Space (MB)"),
    PERM_AVAILABLE("Available Perm Space (MB)"),
    YOUNG_COLLECTION_COUNT("Young Collection Count"),
    YOUNG_COLLECTION_TIME("Young Collection Time (ms)"),
    TENURED_COLLECTION_COUNT("Tenured Collection Count"),
    TENURED_COLLECTION_TIME("Tenured Collection Time (ms)"),
    SESSION_COUNT("Session Count"),
    OTHER_NAMES("Other Memory Pools And Collectors");

    private String label;

    AppServerSystemMetricsColumn(String label) {
      this.label = label;
    }

    public String getColumnName() {
      return label;
    }
  }

  public static class Layout extends CsvLayout {
    public Layout() {
      // The header list passed here is the shared static list, Timestamp first.
      super(appServerSystemMetricsColumnNames, true);
    }
  }

  /**
   * Each JVM figure holds -1 after a reset until its setter is called, so an unset figure shows up
   * as -1 in counts (before the megabyte conversion for sizes).
   */
  private long totalThreads;
  private long daemonThreads;
  private long heapUsed;
  private long heapAvailable;
  private long tenuredUsedAfterCollection;
  private long tenuredUsed;
  private long tenuredAvailable;
  private long permUsed;
  private long permAvailable;
  private long youngCollectionCount;
  private long youngCollectionTime;
  private long tenuredCollectionCount;
  private long tenuredCollectionTime;
  private long sessionCount;
  /**
   * Replaced by a new empty list at each reset. Collectors add names to the list returned by
   * getOtherNames.
   */
  private List<String> otherNames;

  /**
   * The totals of the previous update are kept across resets, so each update reports the
   * collections made since the one before.
   */
  private long previousTotalYoungCollectionCount;
  private long previousTotalYoungCollectionTime;
  private long previousTotalTenuredCollectionCount;
  private long previousTotalTenuredCollectionTime;

  /**
   * Every JVM figure goes back to -1 until it is set again, and the list of other names is
   * emptied.
   */
  @Override
  protected void resetTransientStatistics() {
    // The parent resets the host figures (load, CPU cores, memory, swap) before this class resets
    // its own.
    super.resetTransientStatistics();
    totalThreads = -1;
    daemonThreads = -1;
    heapUsed = -1;
    heapAvailable = -1;
    tenuredUsedAfterCollection = -1;
    tenuredUsed = -1;
    tenuredAvailable = -1;
    permUsed = -1;
    permAvailable = -1;
    youngCollectionCount = -1;
    youngCollectionTime = -1;
    tenuredCollectionCount = -1;
    tenuredCollectionTime = -1;
    sessionCount = -1;
    // A new list rather than clear(), so a list obtained earlier through getOtherNames keeps its
    // entries.
    otherNames = new ArrayList<String>();
  }

  /**
   * One value per column, in enum declaration order, matching the header after Timestamp.
   */
  public List<Object> getStatsAsList() {
    List<Object> dataList = new ArrayList<Object>();
    for (AppServerSystemMetricsColumn column : AppServerSystemMetricsColumn.values()) {
      dataList.add(getDataForColumn(column));
    }
    return dataList;
  }

  public Object getDataForColumn(AppServerSystemMetricsColumn column) {
    // Every constant has a case, so the null default is reached only if a constant is added
    // without one.
    switch (column) {
    case LOAD_AVERAGE :
      // The host figures come from fields inherited from SystemMetrics.
      return MetricsUtil.roundToThreeDecimals(loadAverage);
    case NB_CPU_CORES :
      return nbCpuCores;
    case MEMORY_TOTAL :
      return MetricsUtil.toMegabytes(memoryTotal);
    case MEMORY_USED :
      return MetricsUtil.toMegabytes(memoryUsed);
    case SWAP_TOTAL :
      return MetricsUtil.toMegabytes(swapTotal);
    case SWAP_USED :
      return MetricsUtil.toMegabytes(swapUsed);
    case TOTAL_THREADS :
      // Thread, collection and session figures are returned as stored. Memory figures go through
      // MetricsUtil.toMegabytes to match the "(MB)" headers.
      return totalThreads;
    case DAEMON_THREADS :
      return daemonThreads;
    case HEAP_USED :
      return MetricsUtil.toMegabytes(heapUsed);
    case HEAP_AVAILABLE :
      return MetricsUtil.toMegabytes(heapAvailable);
    case TENURED_USED_AFTER_COLLECTION :
      return MetricsUtil.toMegabytes(tenuredUsedAfterCollection);
    case TENURED_USED :
      return MetricsUtil.toMegabytes(tenuredUsed);
    case TENURED_AVAILABLE :
      return MetricsUtil.toMegabytes(tenuredAvailable);
    case PERM_USED :
      return MetricsUtil.toMegabytes(permUsed);
    case PERM_AVAILABLE :
      return MetricsUtil.toMegabytes(permAvailable);
    case YOUNG_COLLECTION_COUNT :
      // These hold whatever per-update value the collector set. The totals used to compute them
      // are kept separately in the previousTotal fields.
      return youngCollectionCount;
    case YOUNG_COLLECTION_TIME :
      return youngCollectionTime;
    case TENURED_COLLECTION_COUNT :
      return tenuredCollectionCount;
    case TENURED_COLLECTION_TIME :
      return tenuredCollectionTime;
    case SESSION_COUNT :
      return sessionCount;
    case OTHER_NAMES :
      // Names are joined with single spaces, for example ["A", "B"] becomes "A B". An empty list
      // gives an empty string.
      return String.join(" ", otherNames);
    default :
      return null;
    }
  }

  /**
   * Returns the live list rather than a copy, so additions through it appear in the next row.
   */
  public List<String> getOtherNames() {
    return otherNames;
  }

  public void setTotalThreads(long totalThreads) {
    this.totalThreads = totalThreads;
  }

  public void setDaemonThreads(long daemonThreads) {
    this.daemonThreads = daemonThreads;
  }

  public void setHeapUsed(long heapUsed) {
    this.heapUsed = heapUsed;
  }

  public void setHeapAvailable(long heapAvailable) {
    this.heapAvailable = heapAvailable;
  }

  public void setTenuredUsedAfterCollection(long tenuredUsedAfterCollection) {
    this.tenuredUsedAfterCollection = tenuredUsedAfterCollection;
  }

  public void setTenuredUsed(long tenuredUsed) {
    this.tenuredUsed = tenuredUsed;
  }

  public void setTenuredAvailable(long tenuredAvailable) {
    this.tenuredAvailable = tenuredAvailable;
  }

  public void setPermUsed(long permUsed) {
    this.permUsed = permUsed;
  }

  public void setPermAvailable(long permAvailable) {
    this.permAvailable = permAvailable;
  }

  public void setYoungCollectionCount(long youngCollectionCount) {
    this.youngCollectionCount = youngCollectionCount;
  }

  public void setYoungCollectionTime(long youngCollectionTime) {
    this.youngCollectionTime = youngCollectionTime;
  }

  public void setTenuredCollectionCount(long tenuredCollectionCount) {
    this.tenuredCollectionCount = tenuredCollectionCount;
  }

  public void setTenuredCollectionTime(long tenuredCollectionTime) {
    this.tenuredCollectionTime = tenuredCollectionTime;
  }

  public void setSessionCount(long sessionCount) {
    this.sessionCount = sessionCount;
  }

  /**
   * The four previousTotal fields are untouched by resetTransientStatistics. Values set here stay
   * until set again, across any number of updates.
   */
  public long getPreviousTotalYoungCollectionCount() {
    return previousTotalYoungCollectionCount;
  }

  public void setPreviousTotalYoungCollectionCount(long previousTotalYoungCollectionCount) {
    this.previousTotalYoungCollectionCount = previousTotalYoungCollectionCount;
  }

  public long getPreviousTotalYoungCollectionTime() {
    return previousTotalYoungCollectionTime;
  }

  public void setPreviousTotalYoungCollectionTime(long previousTotalYoungCollectionTime) {
    this.previousTotalYoungCollectionTime = previousTotalYoungCollectionTime;
  }

  public long getPreviousTotalTenuredCollectionCount() {
    return previousTotalTenuredCollectionCount;
  }

  public void setPreviousTotalTenuredCollectionCount(long previousTotalTenuredCollectionCount) {
    this.previousTotalTenuredCollectionCount = previousTotalTenuredCollectionCount;
  }

  public long getPreviousTotalTenuredCollectionTime() {
    return previousTotalTenuredCollectionTime;
  }

  public void setPreviousTotalTenuredCollectionTime(long previousTotalTenuredCollectionTime) {
    this.previousTotalTenuredCollectionTime = previousTotalTenuredCollectionTime;
  }
}
