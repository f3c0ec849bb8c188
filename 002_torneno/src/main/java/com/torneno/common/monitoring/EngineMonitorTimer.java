/*
 * Drives periodic engine metrics logging from one repeating timer. Each timeout adds the elapsed
 * interval to four separate accumulators. When an accumulator reaches its configured period, the
 * timer runs the matching collector and sets that accumulator back to zero. The load-average
 * sampler, system metrics, disk usage and gateway summary therefore each fire on their own
 * cadence, in whole multiples of the timer interval.
 */
package com.torneno.common.monitoring;

import com.torneno.core.timer.AppianTimer;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.List;

import org.apache.log4j.Logger;

public class EngineMonitorTimer extends AppianTimer {

  private static final int TIMER_VERSION = 1;

  public static final String TIMER_ID = EngineMonitorTimer.class.getName();

  static final Logger ENGINE_SYSTEM_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.engine-system");
  static final Logger ENGINE_DISK_USAGE_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.engine-disk-usage");
  static final Logger ENGINE_GATEWAY_SUMMARY_METRICS_LOG = Logger.getLogger("com.appian.perf.engine-gateway");

  /**
   * Static counters in milliseconds since each task last ran, shared by every instance of this
   * timer and reset one by one.
   */
  private static long engineSystemMetricsTime = 0L;
  private static long samplingTime = 0L;
  
  private static long engineDiskUsageTime = 0L;
  
  private static long engineSummaryTime = 0L;

  public EngineMonitorTimer() {
    // use sampling period as initial period
    super(TIMER_ID, TIMER_VERSION, ConfigurationFactory
        .getConfiguration(MonitoringConfiguration.class).getSamplingPeriodMs());
  }

  @Override
  public void timeout() throws Exception {
    MonitoringConfiguration config = ConfigurationFactory
            .getConfiguration(MonitoringConfiguration.class);

    // Example: with a 10000 ms interval and a 60000 ms system metrics period,
    // engineSystemMetricsTime reaches 60000 on the sixth timeout, so the row is logged then and
    // counting restarts from 0.
    long interval = getInterval();
    engineSystemMetricsTime += interval;
    samplingTime += interval;
    engineDiskUsageTime += interval;
    engineSummaryTime += interval;
    if (config.getSamplingPeriodMs() <= samplingTime) {
      EngineSystemMetricsCollector.collectSystemLoadAverageSamples();
      samplingTime = 0L;
    }
    if (config.getSystemMetricsPeriodMs() <= engineSystemMetricsTime) {
      ENGINE_SYSTEM_METRICS_LOG.info(EngineSystemMetricsCollector.getAndResetEngineSystemMetrics());
      engineSystemMetricsTime = 0L;
    }
    if (config.getDiskUsageMetricsPeriodMs() <= engineDiskUsageTime){
      List<List<Object>> statsList = EngineDiskUsageMetricsCollector.getDiskUsage();
      // Each row returned becomes its own log record.
      for (List<Object> stats : statsList){
        ENGINE_DISK_USAGE_METRICS_LOG.info(stats);
      }
      engineDiskUsageTime = 0L;
    }
    if (config.getEngineGatewaySummaryMetricsPeriodMs() <= engineSummaryTime){
      if (EngineGatewaySummaryMetricsCollector.runCollector()) {
    	  List<List<Object>> statsList = EngineGatewaySummaryMetricsCollector.getEngineGatewaySummaryMetrics();
    	  for (List<Object> stats: statsList){
    		  ENGINE_GATEWAY_SUMMARY_METRICS_LOG.info(stats);
    	  }
      }
      // The counter is reset even when this host does not run the gateway collector, so the host
      // check repeats on the configured period rather than on every tick.
      engineSummaryTime = 0L;
    }
  }

}
