/*
 * Starts the engine monitor as a child JVM on the test's own classpath, with its sampling and
 * metrics periods set to 1 through system properties. The test reads the child's merged output
 * until the first timer line appears, then sends a termination signal and reads the output to its
 * end. It then checks that the start, timer and stop lines were all logged.
 */
package com.torneno.common.monitoring.standalone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EngineMonitorStartStopTest {
  /**
   * The prefix of the timer's log line; the reading loop waits for it.
   */
  private static final String FIRST_TIMER_RUN = "com.appian.data-metrics.engine-system - [";

  @Test
  public void logsStartAndFirstTimerRunThenStopsOnSignal() throws Exception {
    // redirectErrorStream puts stderr into the same stream, so log lines written to either stream
    // reach the one reader.
    Process monitor = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"),
        "-Dapn.conf.monitoring.system.SAMPLING_PERIOD=1", "-Dapn.conf.monitoring.system.METRICS_PERIOD=1",
        AppianMonitor.class.getName()).redirectErrorStream(true).start();
    // a monitor that never logs its timer run is killed, which ends its output
    CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(monitor::destroyForcibly);
    StringBuilder log = new StringBuilder();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(monitor.getInputStream(), UTF_8))) {
      String line;
      // The marker is checked before each read, so the loop stops right after the line holding it.
      // A forced kill ends the stream, and readLine then returns null.
      while (log.indexOf(FIRST_TIMER_RUN) < 0 && (line = out.readLine()) != null) {
        log.append(line).append('\n');
      }
      // SIGTERM, as from kill or Ctrl-C, leaving the rest of the output to be read
      monitor.toHandle().destroy();
      // This reads until the child closes its output, which is where the stop line is expected.
      while ((line = out.readLine()) != null) {
        log.append(line).append('\n');
      }
    }
    // Each assertion passes the whole log as its message, so a failure shows what the monitor
    // printed.
    assertTrue(log.toString(), log.indexOf("Engine monitor started on") >= 0);
    assertTrue(log.toString(), log.indexOf(FIRST_TIMER_RUN) >= 0);
    assertTrue(log.toString(), log.indexOf("Engine monitor stopped on") >= 0);
  }
}
