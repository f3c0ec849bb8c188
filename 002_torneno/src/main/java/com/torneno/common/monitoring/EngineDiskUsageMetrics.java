/*
 * Turns a list of engine folder disk figures into CSV rows. The header list is built once,
 * statically, as Timestamp followed by the enum column labels. getFolderStats emits one value per
 * enum column in that same declaration order, so row values line up with the headers after
 * Timestamp.
 */
package com.torneno.common.monitoring;

import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds disk usage information about engine folders (name, KDB file count, directory size, and partition space).
 */
public class EngineDiskUsageMetrics {

  private static final long serialVersionUID = 1L;

  /**
   * Filled once in the static block below and shared by every Layout instance.
   */
  private final static List<String> engineDiskUsageColumnNames = new ArrayList<String>();

  /**
   * Declaration order sets both the header order and the row value order; reordering the constants
   * moves both together.
   */
  public static enum EngineDiskUsageColumn {
    DIRECTORY_NAME("Directory"),
    KDB_FILE_COUNT("KDB File Count"),
    DISK_PARTITION_TOTAL("Partition Space Available (MB)"),
    DISK_PARTITION_USED("Partition Space Used (MB)"),
    FOLDER_SIZE("Directory Space Used (MB)");

    EngineDiskUsageColumn(String label) {
      this.label = label;
    }

    private String label;

    public String getColumnName() {
      return label;
    }
  }

  public static final String LOG_FOLDER_DISPLAY_NAME = "Logs";
  public static final String ARCHIVED_PROCESSES_DISPLAY_NAME = "Archived Processes";

  private List<EngineSystemDiskPartition> folders = new ArrayList<EngineSystemDiskPartition>();

  static {
    engineDiskUsageColumnNames.add("Timestamp");
    for (EngineDiskUsageColumn column : EngineDiskUsageColumn.values()) {
      engineDiskUsageColumnNames.add(column.getColumnName());
    }
  }

  public List<EngineSystemDiskPartition> getFolders() {
    return this.folders;
  }

  public void setFolders(List<EngineSystemDiskPartition> folders) {
    this.folders = folders;
  }

  public List<List<Object>> getFoldersStatsAsLists() {
    List<List<Object>> dataList = new ArrayList<List<Object>>();

    for (EngineSystemDiskPartition folder : this.folders) {
      dataList.add(getFolderStats(folder));
    }
    return dataList;
  }

  public List<Object> getFolderStats(EngineSystemDiskPartition folder) {
    List<Object> list = new ArrayList<Object>();

    for (EngineDiskUsageColumn column : EngineDiskUsageColumn.values()) {
      list.add(getDataForColumn(column, folder));
    }
    return list;
  }

  /**
   * Byte figures go through MetricsUtil.toMegabytes, while the name and KDB count pass through
   * unchanged; -1L is returned only for a column with no case here.
   */
  public Object getDataForColumn(EngineDiskUsageColumn column, EngineSystemDiskPartition folder) {
    switch (column) {
      case DIRECTORY_NAME:
        return folder.getName();
      case FOLDER_SIZE:
        return MetricsUtil.toMegabytes(folder.getFolderSize());
      case DISK_PARTITION_TOTAL:
        return MetricsUtil.toMegabytes(folder.getPartitionTotalSize());
      case DISK_PARTITION_USED:
        return MetricsUtil.toMegabytes(folder.getPartitionUsedSize());
      case KDB_FILE_COUNT:
        return folder.getKdbCount();
      default:
        return -1L;
    }
  }

  public static class Layout extends CsvLayout {

    public Layout() {
      super(engineDiskUsageColumnNames, true);
    }
  }
}
