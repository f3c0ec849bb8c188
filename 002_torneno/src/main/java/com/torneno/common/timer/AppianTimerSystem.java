/*
 * Runs each registered AppianTimer on its own daemon thread, which waits the timer's initial delay
 * and then calls timeout repeatedly, sleeping its interval between calls, until the timer reports
 * it is cancelled. A static list shared by all threads holds the registered timers and is guarded
 * by synchronizing on the list itself. register checks that list by id, adds the timer and starts
 * its thread; sendMessage finds a timer by id, and shutdown cancels every listed timer and empties
 * the list. Registration is skipped when no web-app class loader is configured, so outside an
 * application server no timer thread starts.
 */
package com.torneno.common.timer;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.core.timer.AppianTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class AppianTimerSystem extends Thread {
  private static final Logger LOG = Logger.getLogger(AppianTimerSystem.class);
  private static final String THREAD_NAME_BASE = "Appian Timer - ";

  /**
   * Starts at -1 so the first thread is named "Appian Timer - 0"; it is atomic because
   * constructors may run concurrently, and each thread gets a distinct number.
   */
  private static AtomicInteger counter = new AtomicInteger(-1);

  private static final List<AppianTimer> appianTimers = new ArrayList<AppianTimer>();

  private AppianTimer appianTimer;

  public static void shutdown() {
    synchronized (appianTimers) {
      LOG.info("Shutting down " + appianTimers.size() + " AppianTimers");
      for (AppianTimer timer : appianTimers) {
        if (timer != null) {
          LOG.info("Shutdown timer: " + timer);
          timer.cancel();
        }
      }
      // Clearing after cancelling lets a timer with the same id be registered again later. Running
      // threads check isCanceled only between their sleeps and timeout calls, so a thread may
      // finish its current wait first.
      appianTimers.clear();
    }
    LOG.info("Shutdown of AppianTimers complete.");
  }

  public AppianTimerSystem(AppianTimer appianTimer) {
    super(THREAD_NAME_BASE + counter.incrementAndGet());
    this.appianTimer = appianTimer;
  }

  @Override
  public void run() {
    // Checked before the initial delay so an already cancelled timer neither waits nor runs.
    if (appianTimer.isCanceled()) {
      return;
    }
    delay(appianTimer.getInitial());
    while (!appianTimer.isCanceled()) {
      try {
        appianTimer.timeout();
      } catch (Exception e) {
        LOG.debug("Exception in AppianTimer", e);
      } catch (OutOfMemoryError e) {
        LOG.error("Exception in AppianTimer", e);
      } catch (StackOverflowError e) {
        LOG.error("Exception in AppianTimer", e);
      }
      // Re-checked after timeout so a timer cancelled during its own run does not sleep another
      // interval before stopping.
      if (appianTimer.isCanceled()) {
        return;
      }
      delay(appianTimer.getInterval());
    }
  }

  /**
   * An interrupt ends the sleep early without any log or restored interrupt status, and the caller
   * carries on as if the full delay had passed.
   */
  private static void delay(long interval) {
    try {
      sleep(interval);
    } catch (InterruptedException e) {
    }
  }

  public static void register(AppianTimer appianTimer) {
    // Timers are keyed by id: a second register with an id already in the list returns without
    // starting another thread.
    if(isAppianTimerRegistered(appianTimer.getId())){
      return;
    }
    // If non app server process, do not register timer.
    if (!isRunningInAppServer()) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("Skipping initialization of AppianTimer " + appianTimer + " as not running in application server.");
      }
      return;
    }
    synchronized (appianTimers) {
      appianTimers.add(appianTimer);
    }
    // Only timers added here are reachable by sendMessage and cancelled by shutdown; calling the
    // public startTimer directly bypasses the list.
    startTimer(appianTimer);
  }

  public static void startTimer(AppianTimer appianTimer) {
    AppianTimerSystem appianTimerSystem = new AppianTimerSystem(appianTimer);
    // Daemon threads do not keep the JVM alive once the other threads have ended.
    appianTimerSystem.setDaemon(true);
    appianTimerSystem.start();
  }

  private static boolean isRunningInAppServer() {
    return ConfigurationLoader.getWebAppClassLoader() != null;
  }

  private static boolean isAppianTimerRegistered(String id){
    return getAppianTimer(id) != null;
  }

  private static AppianTimer getAppianTimer(String id) {
    synchronized (appianTimers) {
      for (AppianTimer appianTimer : appianTimers) {
        if (id.equals(appianTimer.getId())) {
          return appianTimer;
        }
      }
    }
    return null;
  }

  public static boolean sendMessage(String timerId, Object message) {
    // Returns false when no registered timer has the id; otherwise the message is delivered on the
    // caller's thread, not the timer's.
    AppianTimer appianTimer = getAppianTimer(timerId);
    if(appianTimer != null) {
      appianTimer.message(message);
      return true;
    }
    return false;
  }
}
