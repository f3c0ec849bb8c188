package com.torneno.common.monitoring;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Gathers JVM thread, heap, memory pool and garbage collector figures plus an app-server-specific
 * HTTP session count into one shared AppServerSystemMetrics instance. All state is static and
 * shared by every caller.
 */
public class AppServerSystemMetricsCollector extends SystemMetricsCollector {

  private static Logger LOG = Logger.getLogger(AppServerSystemMetricsCollector.class);

  // Heap space related items
  private static final String NAME_OLD_POOL = "Old Gen";
  private static final String NAME_TENURED_POOL = "Tenured Gen";
  private static final String NAME_PERM_POOL = "Perm Gen";
  private static final String NAME_YOUNG_SERIAL = "Copy";
  private static final String NAME_TENURED_SERIAL = "MarkSweepCompact";

  // Garbage collector names for when CMS is in use
  private static final String NAME_YOUNG_PARNEW = "ParNew";
  private static final String NAME_TENURED_CONCURRENT = "ConcurrentMarkSweep";

  // Garbage collector names for when Parallel Garbage Collection is in use
  private static final String NAME_YOUNG_PARALLEL = "PS Scavenge";
  private static final String NAME_TENURED_PARALLEL = "PS MarkSweep";

  // Session Count related items
  private static boolean collectSessionCount = true;
  /**
   * While true, the next session-count error is logged, and logging clears it. A successful read
   * sets it back, so each unbroken run of failures is logged once.
   */
  private static boolean reportSessionCountExceptions = true;
  private static boolean isJBoss = false;
  private static boolean isWebLogic = false;
  private static boolean isWebSphere = false;
  /**
   * Latches to true once the base URI has answered 200. It never goes back to false.
   */
  private static boolean hasJBossStarted = false;

  private static final String JBOSS_JMX_DOMAIN_NAME = "jboss.as";
  private static final String JBOSS_SESSION_COUNT_OBJECT_NAME = JBOSS_JMX_DOMAIN_NAME + ":deployment=suite.ear,subdeployment=web.war,subsystem=web";
  private static final String JBOSS_SESSION_COUNT_ATTRIBUTE_NAME = "activeSessions";

  private static final String WEBLOGIC_JMX_DOMAIN_NAME = "com.bea";
  private static final String WEBLOGIC_RUNTIME_SERVICE_MBEAN = WEBLOGIC_JMX_DOMAIN_NAME + ":Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";
  private static final String WEBLOGIC_RUNTIME_SERVER_ATTRIBUTE = "ServerRuntime";
  private static final String WEBLOGIC_RUNTIME_APPLICATIONS_ATTRIBUTE = "ApplicationRuntimes";
  private static final String WEBLOGIC_RUNTIME_COMPONENTS_ATTRIBUTE = "ComponentRuntimes";
  private static final String WEBLOGIC_RUNTIME_WEB_APP_COMPONENTS_ATTRIBUTE = "WebAppComponentRuntime";
  private static final String WEBLOGIC_OPEN_SESSION_ATTRIBUTE = "OpenSessionsCurrentCount";
  private static final String WEBLOGIC_APPIAN_RUNTIME_APPLICATION_NAME = "suite";
  private static final String WEBLOGIC_OBJECT_NAME_ATTRIBUTE = "Name";
  private static final String WEBLOGIC_OBJECT_TYPE_ATTRIBUTE = "Type";

  private static final String WEBSPHERE_JMX_DOMAIN_NAME = "WebSphere";

  static {
    // Runs once when the class loads, so the server type is fixed by the JMX domains registered at
    // that moment.
    identifyAppServerFromJMX();
  }

  protected static void identifyAppServerFromJMX() {
    String[] domains = ManagementFactory.getPlatformMBeanServer().getDomains();

    if (ArrayUtils.contains(domains, JBOSS_JMX_DOMAIN_NAME)) {
      isJBoss = true;
    } else if (ArrayUtils.contains(domains, WEBLOGIC_JMX_DOMAIN_NAME)) {
      isWebLogic = true;
    } else if (ArrayUtils.contains(domains, WEBSPHERE_JMX_DOMAIN_NAME)) {
      isWebSphere = true;
    }

    // Session counts are read only when a server type was recognised. Otherwise
    // collectSessionCountMetrics returns -1.
    collectSessionCount = isJBoss || isWebLogic || isWebSphere;
  }

  /**
   * The previous-total fields in this instance carry over between updates. Replacing it would make
   * the next GC figures lifetime totals instead of deltas.
   */
  private static final AppServerSystemMetrics metrics = new AppServerSystemMetrics();

  public static List<Object> getAndResetAppServerSystemMetrics() {
    updateMetrics();
    return metrics.getStatsAsList();
  }

  public static void collectSystemLoadAverageSamples() {
    collectLoadAvgSamples(metrics);
  }

  protected static void updateMetrics() {
    updateMetrics(metrics);
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    metrics.setTotalThreads(threads.getThreadCount());
    metrics.setDaemonThreads(threads.getDaemonThreadCount());

    MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
    metrics.setHeapUsed(memory.getHeapMemoryUsage().getUsed());
    metrics.setHeapAvailable(memory.getHeapMemoryUsage().getMax());
    List<MemoryPoolMXBean> memoryPoolList = ManagementFactory.getMemoryPoolMXBeans();
    // Pools are matched by substring, so collector-prefixed names such as "PS Old Gen" still
    // match. If several pools match, the last one seen wins. Unmatched pools are kept as other
    // names so unexpected layouts show up in the output.
    for (MemoryPoolMXBean memoryPool : memoryPoolList) {
      if (memoryPool.getName().contains(NAME_TENURED_POOL) || memoryPool.getName().contains(NAME_OLD_POOL)) {
        metrics.setTenuredUsedAfterCollection(memoryPool.getCollectionUsage().getUsed());
        metrics.setTenuredUsed(memoryPool.getUsage().getUsed());
        metrics.setTenuredAvailable(memoryPool.getUsage().getMax());
      } else if (memoryPool.getName().contains(NAME_PERM_POOL)) {
        metrics.setPermUsed(memoryPool.getUsage().getUsed());
        metrics.setPermAvailable(memoryPool.getUsage().getMax());
      } else {
        metrics.getOtherNames().add(memoryPool.getName());
      }
    }
    List<GarbageCollectorMXBean> gcBeanList = ManagementFactory.getGarbageCollectorMXBeans();
    // Collector names are compared exactly, unlike pool names.
    for (GarbageCollectorMXBean gcBean : gcBeanList) {
      if (gcBean.getName().equals(NAME_YOUNG_SERIAL) || gcBean.getName().equals(NAME_YOUNG_PARNEW) ||
          gcBean.getName().equals(NAME_YOUNG_PARALLEL)) {
        // Reports the increase since the last update. For example, a bean total of 14 against a
        // stored 10 gives 4.
        metrics.setYoungCollectionCount(gcBean.getCollectionCount() - metrics.getPreviousTotalYoungCollectionCount());
        metrics.setYoungCollectionTime(gcBean.getCollectionTime() - metrics.getPreviousTotalYoungCollectionTime());
        // The stored totals are overwritten only after both deltas are computed. Moving these
        // lines up would make every delta 0.
        metrics.setPreviousTotalYoungCollectionCount(gcBean.getCollectionCount());
        metrics.setPreviousTotalYoungCollectionTime(gcBean.getCollectionTime());
      } else if (gcBean.getName().equals(NAME_TENURED_SERIAL) || gcBean.getName().equals(NAME_TENURED_CONCURRENT) ||
               gcBean.getName().equals(NAME_TENURED_PARALLEL)) {
        metrics.setTenuredCollectionCount(gcBean.getCollectionCount() - metrics.getPreviousTotalTenuredCollectionCount());
        metrics.setTenuredCollectionTime(gcBean.getCollectionTime() - metrics.getPreviousTotalTenuredCollectionTime());
        metrics.setPreviousTotalTenuredCollectionCount(gcBean.getCollectionCount());
        metrics.setPreviousTotalTenuredCollectionTime(gcBean.getCollectionTime());
      } else {
        metrics.getOtherNames().add(gcBean.getName());
      }
    }

    // Stays -1 when no count could be read.
    metrics.setSessionCount(collectSessionCountMetrics());
  }

  /**
   * Collects the current number of HTTP sessions active on this app server.
   * 
   * Attempts to call an app server specific method through JMX to get this number.
   * If no such method is available, it returns -1;
   * 
   * @return the current number of active sessions
   */
  protected static long collectSessionCountMetrics() {

    // Only JBoss and WebLogic have a reader. Every other case yields -1.
    if (collectSessionCount) {
      if (isJBoss) {
        return collectSessionCountMetricsInJBoss();
      }
      if (isWebLogic) {
        return collectSessionCountMetricsInWebLogic();
      }
    }

    return -1L;
  }

  /**
   * Called to collect the JBoss specific metric for the session count.
   * 
   * Errors are logged only once until the session count is read successfully again.
   * 
   * @return the current number of active sessions, or -1 if it could not be read
   */
  protected static long collectSessionCountMetricsInJBoss() {
    try {
      ObjectName sessionObject = new ObjectName(JBOSS_SESSION_COUNT_OBJECT_NAME);
      // The attribute value is cast to Integer.
      Integer sessionCount = (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(sessionObject, JBOSS_SESSION_COUNT_ATTRIBUTE_NAME);
      //Reset boolean to true as it is possible that the MBean attribute only exists after the app server has started.
      reportSessionCountExceptions = true;
      return sessionCount.longValue();

    } catch (AttributeNotFoundException | InstanceNotFoundException e) {
      // The MBean may not be registered until JBoss has finished starting. So a missing MBean is
      // logged only after the server is confirmed up; before that, the read is silently retried on
      // the next call.
      if (areMBeanExceptionsValid()) {
        if (reportSessionCountExceptions) {
          LOG.error("The session count MBean attribute does not exist in the app server", e);
          reportSessionCountExceptions = false;
        }
      }
    } catch (MalformedObjectNameException | MBeanException | ReflectionException e) {
      if (reportSessionCountExceptions) {
        LOG.error("Error while retrieving the session count in the app server", e);
        reportSessionCountExceptions = false;
      }
    }

    return -1L;
  }
  
  /**
   * The exception we receive is environment specific to JBoss. We need to determine if JBoss had started or
   * if the exception we received is a result of JBoss not having started yet. If JBoss has not started, we will
   * want to continue attempting to fetch the metric. The exception is valid if JBoss has started. 
   */
  private static boolean areMBeanExceptionsValid() {
    // After one confirmed start, no further HTTP requests are made. An IOException is not latched,
    // so the check is repeated on the next failure.
    if (!hasJBossStarted) {
      try {
        hasJBossStarted = hasJBossStarted();
      } catch (IOException e) {
        return false;
      }
    }
    return hasJBossStarted;
  }
    
  /**
   * Issues a GET to the configured base URI. Only a 200 status counts as started.
   */
  private static boolean hasJBossStarted() throws IOException, ClientProtocolException {
    String serverUri = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
    HttpUriRequest request  = new HttpGet(serverUri);
    try (CloseableHttpClient client = HttpClientBuilder.create().build();
         CloseableHttpResponse response = client.execute(request)) {
      int statusCode = response.getStatusLine().getStatusCode();
      return (statusCode == HttpStatus.OK.value());
    }
  }

  /**
   * Called to collect the WebLogic specific metric for the session count.
   *
   * If the session count MBean attribute does not exist, session count collection
   * is turned off.
   * 
   * @return the current number of active sessions, or -1 if it could not be read
   */
  protected static long collectSessionCountMetricsInWebLogic() {
    // Walks RuntimeService, then ServerRuntime, then ApplicationRuntimes to the application named
    // "suite". It reads OpenSessionsCurrentCount from that application's first component of type
    // WebAppComponentRuntime.
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName runtimeService = new ObjectName(WEBLOGIC_RUNTIME_SERVICE_MBEAN);
      ObjectName runtimeServer = (ObjectName) server.getAttribute(runtimeService, WEBLOGIC_RUNTIME_SERVER_ATTRIBUTE);
      ObjectName[] runtimeApps = (ObjectName[]) server.getAttribute(runtimeServer, WEBLOGIC_RUNTIME_APPLICATIONS_ATTRIBUTE);

      for (ObjectName app : runtimeApps) {
        String appName = (String) server.getAttribute(app, WEBLOGIC_OBJECT_NAME_ATTRIBUTE);
        if (appName.equals(WEBLOGIC_APPIAN_RUNTIME_APPLICATION_NAME)) {
          ObjectName[] runtimeComponents = (ObjectName[]) server.getAttribute(app, WEBLOGIC_RUNTIME_COMPONENTS_ATTRIBUTE);
          for (ObjectName component : runtimeComponents) {
            String componentType = (String) server.getAttribute(component, WEBLOGIC_OBJECT_TYPE_ATTRIBUTE);
            if (componentType.equals(WEBLOGIC_RUNTIME_WEB_APP_COMPONENTS_ATTRIBUTE)) {
              int sessionCount = (Integer) server.getAttribute(component, WEBLOGIC_OPEN_SESSION_ATTRIBUTE);
              //Reset boolean to true as it is possible that the MBean attribute only exists after the app server has started.
              reportSessionCountExceptions = true;
              return new Long(sessionCount);
            }
          }
          // The "suite" application was found but has no web component, so no other application is
          // scanned.
          return -1L;
        }
      }
    } catch (AttributeNotFoundException | InstanceNotFoundException e) {
      LOG.error("The session count MBean attribute does not exist in the app server", e);
      // Unlike JBoss, a missing MBean turns collection off for the rest of the process. Nothing
      // sets this flag back.
      collectSessionCount = false;
    } catch (MalformedObjectNameException | MBeanException | ReflectionException e) {
      if (reportSessionCountExceptions) {
        LOG.error("Error while retrieving the session count in the app server", e);
        reportSessionCountExceptions = false;
      }
    }
    // Also reached when no application named "suite" is deployed.
    return -1L;
  }
}
