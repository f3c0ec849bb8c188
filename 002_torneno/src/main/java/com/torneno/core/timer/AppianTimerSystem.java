/*
 * Runs each registered AppianTimer on its own daemon thread and keeps a static list of the
 * registered timers. register ignores an id that is already in the list. Outside a web
 * application, where there is no web app class loader, it neither records nor starts the timer.
 * Otherwise it adds the timer to the list, and startTimer launches a thread whose run loop sleeps,
 * calls timeout and repeats until the timer is canceled. sendMessage and shutdown reach timers
 * only through that list, so a timer started directly with startTimer is found by neither.
 */
package com.torneno.core.timer;

import com.torneno.common.config.ConfigurationLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This class provides the methods for scheduling and managing non-transactional timers, each run on its own daemon thread.
 */

public class AppianTimerSystem extends Thread {

  private static final Logger                LOG              = Logger.getLogger(AppianTimerSystem.class);

  private static final String                THREAD_NAME_BASE = "Appian Timer - ";

  /**
   * Starts at -1 so the first thread is named "Appian Timer - 0"; incrementAndGet keeps the names
   * distinct even when threads are created concurrently.
   */
  private static AtomicInteger               counter          = new AtomicInteger(-1);

  /**
   * Shared registry; every read and write synchronizes on this list itself.
   */
  private static final List<AppianTimer>     appianTimers     = new ArrayList<AppianTimer>();

  private AppianTimer                        appianTimer;

  public static void shutdown() {
    synchronized (appianTimers) {
      LOG.info("Shutting down " + appianTimers.size() + " AppianTimers");
      for (AppianTimer timer : appianTimers) {
        if (timer != null) {
          LOG.info("Shutdown timer: " + timer);
          timer.cancel();
        }
      }
      // Clearing after canceling frees the ids so the same timers can be registered again; a
      // thread that is already sleeping stops only when its current delay ends and its loop check
      // sees the cancel.
      appianTimers.clear();
    }
    LOG.info("Shutdown of AppianTimers complete.");
  }

  /**
   * Makes the timer system ready for the timers of a new start of the web application: timers left
   * from an earlier start in the same JVM are canceled and forgotten, so that their ids can be
   * registered again.
   */
  public static void initialize() {
    shutdown();
  }

  /**
   * Constructor for this class
   * 
   */
  public AppianTimerSystem(final AppianTimer appianTimer) {
    super(THREAD_NAME_BASE + counter.incrementAndGet());
    this.appianTimer = appianTimer;
  }

  /**
   * Method invoked when this thread is started to run the appianTimer
   */
  public void run() {
    // Checked before the initial delay and again after each timeout, so a canceled timer neither
    // fires nor sleeps one more interval.
    if (appianTimer.isCanceled()) return;
    delay(appianTimer.getInitial());
    while (!appianTimer.isCanceled()) {
      // An Exception from timeout is logged only at debug and the loop goes on; OutOfMemoryError
      // and StackOverflowError are logged at error, while any other Error leaves run and ends the
      // thread.
      try {
        appianTimer.timeout();
      } catch (Exception e) {
        LOG.debug("Exception in AppianTimer", e);
      } catch (OutOfMemoryError e) {
        LOG.error("Exception in AppianTimer", e);
      } catch (StackOverflowError e) {
        LOG.error("Exception in AppianTimer", e);
      }
      if (appianTimer.isCanceled()) break;
      delay(appianTimer.getInterval());
    }
  }

  private static void delay(final long interval) {
    try {
      // An interrupt ends the sleep early and is swallowed, so the next timeout simply runs
      // sooner.
      Thread.sleep(interval);
    } catch (InterruptedException e) {
      // Do nothing
    }
  }

  public static void register(final AppianTimer appianTimer) {

    if (isAppianTimerRegistered(appianTimer.getId())) return;

    boolean skipTimerInitialization = !isRunningInAppServer();

    if (skipTimerInitialization) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping initialization of AppianTimer " + appianTimer + " as not running in application server.");
      }
      return;
    }

    synchronized (appianTimers) {
      appianTimers.add(appianTimer);
    }

    startTimer(appianTimer);
  }

  public static void startTimer(final AppianTimer appianTimer) {
    AppianTimerSystem appianTimerSystem = new AppianTimerSystem(appianTimer);
    appianTimerSystem.setDaemon(true);
    appianTimerSystem.start();
  }

  private static boolean isRunningInAppServer() {
    return (ConfigurationLoader.getWebAppClassLoader() != null);
  }

  private static boolean isAppianTimerRegistered(final String appianTimerIdentity) {
    return getAppianTimer(appianTimerIdentity) != null;
  }

  private static AppianTimer getAppianTimer(final String appianTimerIdentity) {
    synchronized (appianTimers) {
      for (AppianTimer timer : appianTimers) {
        if (appianTimerIdentity.equals(timer.getId())) return timer;
      }
    }
    return null;
  }

  /**
   * message runs on the caller's thread, not the timer's; false means no registered timer has this
   * id, which includes timers whose registration was skipped outside an application server.
   */
  public static boolean sendMessage(final String appianTimerIdentity, final Object message) {
    boolean isRegisered = true;

    final AppianTimer appianTimer = getAppianTimer(appianTimerIdentity);
    if (appianTimer != null) {
      appianTimer.message(message);
    } else {
      isRegisered = false;
    }
    return isRegisered;
  }
}
