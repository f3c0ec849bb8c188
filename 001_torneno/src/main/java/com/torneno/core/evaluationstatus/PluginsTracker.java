/*
 * Keeps a live map of running plugin function calls, one entry per registration, and logs them all
 * when heap usage crosses a configured percentage. Callers register a call and close the returned
 * handle to remove it, while a single background task re-runs logUnderHighMemory at the configured
 * interval. A flag shared between polls makes logging fire once per rise above the threshold; it
 * re-arms only after usage falls back below the threshold or the threshold is disabled.
 */
package com.torneno.core.evaluationstatus;

import com.torneno.common.monitoring.HeapSpaceMonitor;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.environments.minimal.PluginsRegister;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Service responsible for logging plugin functions that are running when
 *  the system is under high memory pressure.
 */
public class PluginsTracker implements PluginsRegister, Runnable {

  /**
   * Built lazily by get; the first configuration passed wins and later arguments are ignored.
   */
  private static PluginsTracker INSTANCE = null;

  private static final Logger LOG = LoggerFactory.getLogger("com.appian.perflogs.plugin_functions_running_during_high_system_memory");
  private final ExecutorService executorService;
  private final Map<FunctionUserPair, ObjectInfoDetails> map = new ConcurrentHashMap<>();

  private final PortableSailConfiguration portableSailConfiguration;

  /* A default heap space monitor that we use to determine if we have reached our max heap usage on the system */
  private HeapSpaceMonitor heapSpaceMonitor = new HeapSpaceMonitor();

  private boolean isUnderHighMemoryPressure;

  public static synchronized PluginsTracker get(PortableSailConfiguration portableSailConfiguration) {
    if (INSTANCE == null) {
        // A daemon thread keeps the polling loop from holding the JVM open at shutdown.
        INSTANCE = new PluginsTracker(portableSailConfiguration, Executors.newSingleThreadExecutor(r -> {
          Thread t = new Thread(r);
          t.setDaemon(true);
          t.setName("Appian Plugins Tracker Daemon");
          return t;
        }));
      }
    return INSTANCE;
  }

  /**
   * Returns a new tracker outside the singleton that polls on the given executor.
   */
  public static PluginsTracker createForTest(final PortableSailConfiguration portableSailConfiguration, ExecutorService executorService) {
    return new PluginsTracker(portableSailConfiguration, executorService);
  }

  private PluginsTracker(final PortableSailConfiguration portableSailConfiguration, ExecutorService executorService) {
    this.portableSailConfiguration = portableSailConfiguration;
    isUnderHighMemoryPressure = false;
    this.executorService = executorService;
    // Polling begins here, so constructing a tracker starts the loop at once.
    this.executorService.submit(this);
  }

  @Override
  public void run() {
    try {
      logUnderHighMemory(portableSailConfiguration);
    } finally {
      // Placed in finally so that an exception from logging still sleeps and reschedules; the one
      // task thus loops on the executor, waiting the configured interval between passes.
      int pollInterval = portableSailConfiguration.getAllPluginsLogIntervalMs();
      try {
        Thread.sleep(pollInterval);
      } catch (InterruptedException e) {
        // it's OK to resubmit immediately
      }
      executorService.submit(this);
    }
  }

  /*
   Logs all the plugin functions that are running right now once heap usage reaches the configured
   threshold. A negative threshold disables logging.
   */
  public void logUnderHighMemory(final PortableSailConfiguration portableSailConfiguration) {
    int heapPercentThreshold = portableSailConfiguration.getAllPluginsLogHeapPercentThreshold();
    int heapUsagePercent = heapSpaceMonitor.getPercentHeapUsed();

    // Worked case with a threshold of 80: usage of 85 with entries present and the flag clear logs
    // every entry and sets the flag. Later polls at 90 log nothing. Once usage drops to 70 the
    // flag clears, so the next rise above 80 logs again. An empty map neither logs nor sets the
    // flag, and a negative threshold clears a set flag.
    if (heapPercentThreshold > -1
        && !map.isEmpty()
        && heapUsagePercent >= heapPercentThreshold
        && !isUnderHighMemoryPressure) {

      isUnderHighMemoryPressure = true;
      map.forEach((functionUserPair, objectInfoDetails) -> objectInfoDetails.writeLog(functionUserPair));
    } else if ((heapPercentThreshold < 0 || heapUsagePercent < heapPercentThreshold)  && isUnderHighMemoryPressure) {
      isUnderHighMemoryPressure = false;
    }
  }

  /*
    PluginsRegister implementation
   */
  @Override
  public AutoCloseable register(final String userUuid, final String functionName, final Stopwatch stopwatch, final ESMemorySnapshot memorySnapshot) {
    // A null user or function is not tracked and returns null; try-with-resources skips closing a
    // null resource, so callers can still wrap the call in one.
    if (userUuid != null && functionName != null) {
      // FunctionUserPair keeps Object identity for equals and hashCode, so each registration is
      // its own key even for the same user and function. Only the pair captured by the returned
      // closure can remove it.
      FunctionUserPair functionUserPair = new FunctionUserPair(userUuid, functionName);
      ObjectInfoDetails objectInfoDetails = new ObjectInfoDetails(stopwatch, memorySnapshot);
      map.put(functionUserPair, objectInfoDetails);
      return () -> remove(functionUserPair);
    }
    return null;
  }

  public void remove(FunctionUserPair functionUserPair) {
    if (functionUserPair != null) {
      map.remove(functionUserPair);
    }
  }


  /*
  Below are methods for testing to check if system is under high memory pressure or able to set a new heap space monitor
   */

  public HeapSpaceMonitor setHeapSpaceMonitorForTesting(final HeapSpaceMonitor heapSpaceMonitor) {
    HeapSpaceMonitor oldHeapSpaceMonitor = this.heapSpaceMonitor;
    // Returns the previous monitor so tests can restore it.
    this.heapSpaceMonitor = heapSpaceMonitor;
    return oldHeapSpaceMonitor;
  }

  public void resetIsUnderHighMemoryPressure() {
    this.isUnderHighMemoryPressure = false;
  }

  public static class FunctionUserPair {
    private final String userUuid;
    private final String functionName;

    public FunctionUserPair(String userUuid, String functionName) {
      this.userUuid = userUuid;
      this.functionName = functionName;
    }

    public String getUserUuid() {
      return  userUuid;
    }

    public String getFunctionName() {
      return  functionName;
    }

    @Override
    public boolean equals(Object other) {
      return super.equals(other);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

  private static final class ObjectInfoDetails {
    private Stopwatch stopwatch;
    private ESMemorySnapshot memorySnapshot;

    private ObjectInfoDetails(Stopwatch stopwatch, ESMemorySnapshot memorySnapshot) {
      this.stopwatch = stopwatch;
      this.memorySnapshot = memorySnapshot;
    }

    private static String valueOrBlankIfNull(String value) { return value != null ? value : ""; }

    /**
     * Emits one comma-separated line: user, function, type log name, object UUID, record instance,
     * view stub, process ID, task ID and elapsed milliseconds. Without a memory snapshot the six
     * middle columns stay empty so the column layout is unchanged; null values become empty
     * strings.
     */
    void writeLog(FunctionUserPair functionUserPair) {
      if (memorySnapshot == null) {
        LOG.info("{},{},,,,,,,{}", functionUserPair.getUserUuid(),
            functionUserPair.getFunctionName(),
            stopwatch.measureMillis());
      } else {
        LOG.info("{},{},{},{},{},{},{},{},{}", functionUserPair.getUserUuid(),
            functionUserPair.getFunctionName(),
            valueOrBlankIfNull(memorySnapshot.getEvaluationType().getLogName()),
            valueOrBlankIfNull(memorySnapshot.getObjectUuid()),
            valueOrBlankIfNull(memorySnapshot.getRecordInstanceId()),
            valueOrBlankIfNull(memorySnapshot.getRecordViewStub()),
            valueOrBlankIfNull(memorySnapshot.getProcessId()),
            valueOrBlankIfNull(memorySnapshot.getTaskId()),
            stopwatch.measureMillis());
      }
    }
  }
}
