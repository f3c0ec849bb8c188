package com.torneno.common.monitoring;

import java.io.File;
import java.util.Objects;

/**
 * A monitored folder with the sizes last measured for it and for its disk partition, in bytes; -1
 * where a size could not be measured.
 */
public class SystemDiskPartition {
  private final File file;
  private final String name;
  private long partitionTotalSize = -1;
  private long partitionUsedSize = -1;
  private long folderSize = -1;

  public SystemDiskPartition(File file, String name) {
    this.file = file;
    this.name = name;
  }

  public File getFile() {
    return file;
  }

  public String getName() {
    return name;
  }

  public long getPartitionTotalSize() {
    return partitionTotalSize;
  }

  public void setPartitionTotalSize(long partitionTotalSize) {
    this.partitionTotalSize = partitionTotalSize;
  }

  public long getPartitionUsedSize() {
    return partitionUsedSize;
  }

  public void setPartitionUsedSize(long partitionUsedSize) {
    this.partitionUsedSize = partitionUsedSize;
  }

  public long getFolderSize() {
    return folderSize;
  }

  public void setFolderSize(long folderSize) {
    this.folderSize = folderSize;
  }

  /**
   * Two partitions are the same when they watch the same folder under the same name.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    SystemDiskPartition other = (SystemDiskPartition) o;
    return Objects.equals(file, other.file) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(file, name);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[name=" + name + ", file=" + file + "]";
  }
}
