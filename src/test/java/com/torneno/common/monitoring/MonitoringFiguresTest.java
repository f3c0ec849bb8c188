/*
 * Checks several monitoring figures: rounding of load values, the critical flag of
 * GarbageCollectionTimeMonitor, the counters of LdapAggregatedData, and server detection by
 * AppServerSystemMetricsCollector from the platform MBean server. The last test registers a
 * throwaway MBean under a fixed domain and reads a private static flag by reflection. It
 * unregisters the bean afterwards.
 */
package com.torneno.common.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.monitoring.ldap.LdapAggregatedData;
import com.torneno.common.monitoring.ldap.LdapLoggingData;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Optional;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.Test;

public class MonitoringFiguresTest {

  @Test
  public void loadAverageRoundsToThreeDecimals() {
    // 1.23456 becomes 1.235 because the digit after the third decimal is 5, which rounds up; a
    // delta of 0 requires exact equality.
    assertEquals(1.235, MetricsUtil.roundToThreeDecimals(1.23456), 0);
    // 0.9996 rounds up across the integer to 1.0.
    assertEquals(1.0, MetricsUtil.roundToThreeDecimals(0.9996), 0);
  }

  @Test
  public void timeSpentInGarbageCollectionPastTheDefaultTargetIsCritical() {
    // The supplier returns empty, so no target comes from configuration.
    GarbageCollectionTimeMonitor monitor = new GarbageCollectionTimeMonitor(Optional::empty);
    // Forced collections give the monitor GC time to measure; the assertion holds either way,
    // since it only ties the critical flag to a load above 2.
    System.gc();
    System.gc();
    System.gc();
    ResourcePressure pressure = monitor.getPressure();
    // The default target is 2% of the wall time.
    assertEquals("load " + pressure.getLoad(), pressure.getLoad() > 2, pressure.isCritical());
  }

  @Test
  public void everyLdapCallCountsAndFailuresAreTheUnsuccessfulOnes() {
    LdapAggregatedData data = new LdapAggregatedData();
    data.recordData(new LdapLoggingData("authenticate", "a", 0, true));
    data.recordData(new LdapLoggingData("authenticate", "b", 5, false));
    data.recordData(new LdapLoggingData("authenticate", "c", 0, true));
    // Three calls, the second with false: the total counts all three and the failures count only
    // the false one.
    assertEquals(3L, data.getValueForColumn("TOTAL_COUNT"));
    assertEquals(1L, data.getValueForColumn("NUM_FAILED_AUTHENTICATIONS"));
  }

  @Test
  public void theWebSphereDomainIsRecognised() throws Exception {
    ObjectName name = new ObjectName("WebSphere:type=Server");
    // A no-op Runnable wrapped as a StandardMBean; only the registered name matters to the test.
    ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean((Runnable) () -> { }, Runnable.class), name);
    try {
      AppServerSystemMetricsCollector.identifyAppServerFromJMX();
      // The flag is private and static, so it is read by reflection with null as the instance.
      Field isWebSphere = AppServerSystemMetricsCollector.class.getDeclaredField("isWebSphere");
      isWebSphere.setAccessible(true);
      assertTrue((Boolean) isWebSphere.get(null));
    } finally {
      // Unregistered in finally because the platform server is JVM-wide and the name would
      // otherwise stay for later tests.
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    }
  }
}
