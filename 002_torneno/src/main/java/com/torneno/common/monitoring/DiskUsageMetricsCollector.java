/*
 * Fills in partition and folder disk figures for a list of system disk partitions. It uses
 * java.io.File for partition space and the Sigar native library for the size of each folder's
 * contents, and sets any figure it cannot measure to -1.
 */
package com.torneno.common.monitoring;

import com.torneno.common.ArrayUtil;
import com.torneno.common.sigar.SigarLoader;
import com.torneno.common.sigar.SigarUnavailableException;
import com.torneno.common.sigar.SynchronizedSigar;

import java.util.List;

import org.apache.log4j.Logger;
import org.hyperic.sigar.DirUsage;
import org.hyperic.sigar.SigarException;

public class DiskUsageMetricsCollector {
  
  private static Logger LOG = Logger.getLogger(DiskUsageMetricsCollector.class);

  /**
   * Updates disk stats on folders.
   * 
   * @param folders to update stats on
   */
  protected static void updatePartitionMetrics(List<? extends SystemDiskPartition> folders) {
    if (!ArrayUtil.isEmpty(folders)) {
      SynchronizedSigar sigar = null;

      try {
        // Sigar is loaded once per call and shared by all folders; if it is unavailable the
        // variable stays null and each existing folder gets a folder size of -1.
        sigar = SigarLoader.getSigarInstance();
      } catch (SigarUnavailableException sue) {

      }

      for (SystemDiskPartition folder : folders) {
        if (folder.getFile().exists()) {
          folder.setPartitionTotalSize(folder.getFile().getTotalSpace());
          // Used space is derived from usable space, e.g. a 500 GB partition with 120 GB usable
          // reports 380 GB used.
          folder.setPartitionUsedSize(folder.getPartitionTotalSize() - folder.getFile().getUsableSpace());

          if (sigar != null) {
            DirUsage dirUsage;

            try {
              dirUsage = sigar.getDirUsage(folder.getFile().getAbsolutePath());
              folder.setFolderSize(dirUsage.getDiskUsage());
              
            } catch (SigarException se) {
              DiskUsageMetricsCollector.LOG.error("Error while calculating the size of the folder: " + folder.getFile().getAbsolutePath(), se);
              folder.setFolderSize(-1);
            }
          } else {
            folder.setFolderSize(-1);
          }
        } else {
          DiskUsageMetricsCollector.LOG.info("The folder " + folder.getFile().getPath() + " does not exist. This folder may not have been created by Appian yet");
          // A missing folder gets -1 for all three figures, so it still appears in the output with
          // no data.
          folder.setPartitionTotalSize(-1);
          folder.setPartitionUsedSize(-1);
          folder.setFolderSize(-1);
        }
      }
    }
  }
}
