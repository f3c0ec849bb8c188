/*
 * Gathers the engine's system metrics into one static EngineSystemMetrics instance that every
 * caller shares. updateMetrics first fills the general system figures through the parent
 * collector. It then sets the engine count and counts the files in the configured log folder whose
 * names end in each of five rollback or error suffixes. getAndResetEngineSystemMetrics runs that
 * update and then returns the stats as a list, while collectSystemLoadAverageSamples adds
 * load-average samples to the same instance between updates.
 */
package com.torneno.common.monitoring;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EngineSystemMetricsCollector extends SystemMetricsCollector {

  protected static final Logger LOG = Logger.getLogger(EngineSystemMetricsCollector.class);

  /**
   * Each pattern needs at least one character before its suffix, so "e1_rollback.l" is counted but
   * "_rollback.l" is not.
   */
  protected static final Pattern ROLLBACK_FILENAME_PATTERN = Pattern.compile(".+_rollback\\.l$");
  protected static final Pattern TRANSACTION_ERROR_FILENAME_PATTERN = Pattern.compile(".+_transaction_replay_error\\.l$");
  protected static final Pattern WRITE_TO_DISK_ERROR_FILENAME_PATTERN = Pattern.compile(".+_write_to_disk_failure\\.l$");
  protected static final Pattern INCREMENTAL_UPDATE_ERROR_FILENAME_PATTERN = Pattern.compile(".+_incremental_update_error\\.l$");
  protected static final Pattern REPLICATION_FAILURE_FILENAME_PATTERN = Pattern.compile(".+_replication_failure\\.l$");

  private static final EngineSystemMetrics metrics = new EngineSystemMetrics();

  public static List<Object> getAndResetEngineSystemMetrics() {
    EngineSystemMetricsCollector.updateMetrics();
    return metrics.getStatsAsList();
  }

  public static void collectSystemLoadAverageSamples() {
    SystemMetricsCollector.collectLoadAvgSamples(metrics);
  }

  public static void updateMetrics() {
    SystemMetricsCollector.updateMetrics(metrics);

    metrics.setEngineCount(EngineDiskUsageMetricsCollector.getEngineCount());

    SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    File logFolder = new File(suiteConfig.getAeLogs());

    metrics.setRollbacks(getFileCountMatchingPattern(ROLLBACK_FILENAME_PATTERN, logFolder));
    metrics.setTransactionReplayErrors(getFileCountMatchingPattern(TRANSACTION_ERROR_FILENAME_PATTERN, logFolder));
    metrics.setWriteToDiskErrors(getFileCountMatchingPattern(WRITE_TO_DISK_ERROR_FILENAME_PATTERN, logFolder));
    metrics.setUpdateErrors(getFileCountMatchingPattern(INCREMENTAL_UPDATE_ERROR_FILENAME_PATTERN, logFolder));
    metrics.setReplicationFailures(getFileCountMatchingPattern(REPLICATION_FAILURE_FILENAME_PATTERN, logFolder));
  }

  /**
   * Counts only the direct entries of rootFolder whose whole name matches the pattern, so
   * subfolders are not searched. File.listFiles returns null when the folder is not a directory or
   * cannot be read, and that case is reported as -1 rather than 0.
   */
  protected static long getFileCountMatchingPattern(final Pattern pattern, File rootFolder) {
    File[] files = rootFolder.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
      }
    });

    if (files != null) {
      return files.length;
    } else {
      return -1;
    }
  }

}
