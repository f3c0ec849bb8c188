/*
 * Standalone entry point that logs start and stop with the local host name and hands an
 * EngineMonitorTimer to the timer system. It then parks the main thread forever so the process
 * stays up while the timer works. If the host name cannot be resolved, both messages fall back to
 * saying local host.
 */
package com.torneno.common.monitoring.standalone;

import com.torneno.common.monitoring.EngineMonitorTimer;
import com.torneno.common.timer.AppianTimerSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class AppianMonitor {

  private static Logger LOG = Logger.getLogger(AppianMonitor.class);
  private static EngineMonitorTimer engineTimer;

  public static void main(String args[]) {
    try {
      LOG.info("Engine monitor started on host " + InetAddress.getLocalHost().getHostName());
    } catch (UnknownHostException e1) {
      LOG.info("Engine monitor started on local host");
    }
    // Runs when the JVM shuts down, so the stop message is written even though main never returns.
    Runtime.getRuntime().addShutdownHook(new Thread() {

      @Override
      public void run() {
        try {
          LOG.info("Engine monitor stopped on host " + InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
          LOG.info("Engine monitor stopped on local host");
        }
      }
    });
    engineTimer = new EngineMonitorTimer();
    AppianTimerSystem.startTimer(engineTimer);

    // Integer.MAX_VALUE milliseconds is about 24.8 days; the loop re-enters sleep after each
    // timeout or interrupt, so main never exits on its own.
    while(true) {
      try {
        Thread.sleep(Integer.MAX_VALUE);
      } catch (InterruptedException e) {
        // Ignored; keep the monitor running
      }
    }
  }
}
