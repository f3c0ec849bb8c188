package com.torneno.common.performance;

import com.torneno.core.CoreConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * A closure that measures performance for a particular category of work within the JVM.
 * <p/>
 * This class is typically used by declaring a constant in a lower tier, i.e.:
 * <p>
 * <p/>
 * <code>
 * private static final Performance PERF = new Performance("Module");
 * </code>
 * <p>
 * Measurements are only taken when the logger perf.Module is enabled at least at info:
 * <p>
 * <p/>
 * <code>
 * perf.Module=INFO
 * </code>
 * <p>
 * Then when it gets called:
 * <p>
 * <p/>
 * <code>
 * <pre>
 * Measurement measure = Module.PERF.begin("foo");
 * try {
 *   ...
 * }
 * finally {
 *   measure.end();
 * }
 * </pre>
 * </code>
 * <p/>
 * Running totals are logged at debug level every configured number of calls of a detail.
 */
public class Performance implements DynamicMBean {

  /**
   * Read once when the class loads. The value must be nonzero because record takes the count
   * modulo it.
   */
  private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);
  private static final int LOG_PERFORMANCE_EVERY = config.getLogPerformanceEvery();

  /**
   * Static and shared by every instance. Null means CPU time is unavailable, and once it is set to
   * null it is never restored, so one failure switches all instances to System.nanoTime.
   */
  private static ThreadMXBean threadMXBean;

  private static final Measurement.Unmeasured UNMEASURED = new Measurement.Unmeasured();

  /**
   * CR NL for typical output.
   */
  private static final String CRNL = "\r\n";
  
  /**
   * Number of nanoseconds in a millisecond
   */
  private static final double NANOS_PER_MS = 1000000D;
  
  private final String category;

  private final ConcurrentHashMap<String, AtomicLong> total;

  private final ConcurrentHashMap<String, AtomicLong> count;

  private boolean disabled;

  private final boolean clockTime;
  
  private final String detail;

  private final Logger LOG;

  /**
   * Probes CPU timing support once when the class is loaded.
   */
  static {
    init();
  }

  /**
   * Initialize variables relating to Performance.
   */
  private static void init() {
    try {
      threadMXBean = ManagementFactory.getThreadMXBean();
      // test timing so that we can disable cpu time if it throws
      threadMXBean.getCurrentThreadCpuTime();
    }
    catch (Exception e) {
      disableCPUTime();
    }
  }

  /**
   * Construct a (optionally disabled) performance closure measurement object.
   * <p/>
   *
   * @param category The category to be measured
   * @param clockTime If true, this will use wall clock time. This is useful when "sleep" will wait on network time.
   * If false, this will use CPU time; this is useful when measuring operations that are bound by CPU cycles
   */
  public Performance(String category, boolean clockTime) {
    this(category, clockTime, null);
  }
  
  /**
   * Construct a (optionally disabled) performance closure measurement object.
   * <p/>
   *
   * @param category The category to be measured
   * @param clockTime If true, this will use wall clock time. This is useful when "sleep" will wait on network time.
   *        If false, this will use CPU time; this is useful when measuring operations that are bound by CPU cycles
   * @param detailKey An optional detail used as the prefix of measurement keys
   */
  public Performance(String category, boolean clockTime, String detailKey) {
    this.category = category;
    this.clockTime = clockTime;
    this.detail = detailKey;
    total = new ConcurrentHashMap<String, AtomicLong>();
    count = new ConcurrentHashMap<String, AtomicLong>();
    try {
      // Construction never fails because of JMX; registration problems are swallowed and only the
      // MBean reporting is lost.
      jmx();
    }
    catch (MalformedObjectNameException e) { // IF PROBLEMS OCCUR, JUST DISABLE JMX REPORTING
    }
    catch (InstanceAlreadyExistsException e) {
    }
    catch (MBeanRegistrationException e) {
    }
    catch (NotCompliantMBeanException e) {
    }
    catch (NullPointerException e) {
    }
    String logname = "perf."+category;
    LOG = Logger.getLogger(logname);
    // The log level is sampled once here. A later level change has no effect; only enable and
    // disable change this flag afterwards.
    disabled = !LOG.isInfoEnabled();
  }

  /**
   * Construct an (optionally disabled) performance closure measurement object using CPU time.
   * <p/>
   *
   * @param category The category to be measured
   */
  public Performance(String category) {
    this(category, false);
  }

  /**
   * Construct a child Performance measurement that shares the totals and counts of its parent.
   * <p/>
   * The logger used for this detail-specific measurement is perf.foo.bar for a parent of category "foo" and the
   * detail "bar". However, each measurement is still contained in a single mbean to view summary totals.
   *
   * @param parent The parent Performance object
   * @param detail The detail for this child
   */
  public Performance(Performance parent, String detail) {
    this.category = parent.category;
    // The child shares the parent's maps, so its records, and a reset on either one, show up in
    // both. The child does not register with JMX itself.
    this.total = parent.total;
    this.count = parent.count;
    this.clockTime = parent.clockTime;
    this.detail = detail;
    // A null detail reuses the parent's logger instead of creating "perf.<category>.null".
    LOG = detail != null ? Logger.getLogger("perf." + category + "." + detail) : parent.LOG;
    disabled = !LOG.isInfoEnabled();
  }

  /**
   * Enables measurement for this closure regardless of the log level.
   *
   */
  public void enable() {
    disabled = false;
  }

  public void disable() {
    disabled = true;
  }

  /**
   * Gets the timeout represented it the resolution of whatever the current timing source is either nanoTime or
   * CurrentThreadCpuTime
   * 
   * @param timeoutinNanos timeout in nanos
   * @return the timeoutmarker in the timing source, even if we have to fallback to nanoTime on a failure of
   *         CurrentThreadCpuTime
   */
  public static long getTimeoutInNanos(long timeoutinNanos) {
    // If CPU time isn't supported, just use registered nanos becuase that is what normal elapsed calls to evaluate
    // would be.
    if (threadMXBean == null) {
      return System.nanoTime() + timeoutinNanos;
    }
    try {
      // The marker is in CPU-time nanos while CPU time is available. For example, a CPU time of
      // 1,000,000,000 and a timeout of 5,000,000 gives 1,005,000,000. Check it only with
      // isTimeoutInNanos.
      return threadMXBean.getCurrentThreadCpuTime() + timeoutinNanos;
    }
    catch (Exception e) {
      disableCPUTime();
      // On failure, just use registered time in future.
      return System.nanoTime() + timeoutinNanos;
    }

  }

  /**
   * Evaluates if a previously established timeout is passed according to timing source timeoutInNs has the meaning
   * of something calculated by getTimeoutInNanos()
   *
   * @param timeoutInNs timeout cut-off point, in nanos, as understood by the current timing source
   * @return true if the current timing source exceeds the provided timeout converats to time source resolution
   * @see #getTimeoutInNanos(long)
   */
  public static boolean isTimeoutInNanos(long timeoutInNs) {
    // If CPU time isn't supported, just use registered nanos becuase that is what normal elapsed calls to evaluate
    // would be.
    if (threadMXBean == null) {
      return System.nanoTime() > timeoutInNs;
    }
    try {
      return threadMXBean.getCurrentThreadCpuTime() > timeoutInNs;
    }
    catch (Exception e) {
      disableCPUTime();
      // on failure always return nanos
      return System.nanoTime() > timeoutInNs;
    }
  }

  /**
   * Closure for disabling CPU time (because it wasn't supported on the underlying JVM), so that wall clock time
   * is used instead.
   */
  private static void disableCPUTime() {
    threadMXBean = null;
  }

  /**
   * Called when beginning work within this category to be measured.
   *
   * @param detailKey The matching detail to these measurements. For example, the method name "getSystemHealth"
   * @return A measurement closure, consisting of an "end()" method to record the completion of this measurement.
   *         If tracing is disabled, the "end()" becomes a noop.
   */
  public Measurement begin(String detailKey) {
    // Disabled instances hand out one shared no-op measurement. Otherwise the key is prefixed with
    // this instance's detail, so detail "a" and key "b" record under "a.b".
    return disabled ? UNMEASURED : beginDetail(this.detail != null ? this.detail + "." + detailKey : detailKey);
  }
  
  /**
   * Called when beginning work within this category to be measured.
   *
   * @return A measurement closure, consisting of an "end()" method to record the completion of this measurement.
   *         If tracing is disabled, the "end()" becomes a noop.
   */
  public Measurement begin() {
    // With no key, the instance detail is used, or "body" when there is none.
    return disabled ? UNMEASURED : beginDetail(detail != null ? detail : "body");
  }

  private Measurement beginDetail(String detail) {
    // Wall clock instances always use System.nanoTime, even when CPU time is available.
    if (threadMXBean != null && !clockTime) {
      try {
        return new Measurement(this, detail, threadMXBean.getCurrentThreadCpuTime());
      }
      catch (Exception e) {
        disableCPUTime();
        return new Measurement(this, detail, System.nanoTime());
      }
    }
    else {
      return new Measurement(this, detail, System.nanoTime());
    }
  }

  /**
   * Calcuate how much nanos have elapsed given start compared to current timing source
   * 
   * @param start in nanos as understood by current timing source
   * @return elapsed time in nanos, as understood by current timing source
   */
  public long elapsed(long start) {
    try {
      // The current reading must come from the same source as start, so the source rule here
      // mirrors beginDetail.
      return (threadMXBean != null && !clockTime ? threadMXBean.getCurrentThreadCpuTime() : System.nanoTime()) - start;
    }
    catch (Exception e) {
      disableCPUTime();
      // A failed reading records 0 ns. The call is still counted but adds nothing to the total.
      return 0;
    }
  }

  /**
   * Record a timing measurement.  Typically this is called by a {@link com.torneno.common.performance.Measurement}
   * but some callers may maintain their own timing values and call this directly.
   * <p/>
   *
   * @param detail The detail of this timing measurement
   * @param elapsed The elapsed time for this measurement
   */
  public void record(String detail, long elapsed) {
    // Guaranteed to be atomic and lock free
    AtomicLong place = new AtomicLong(0); // new instance for putIfAbsent
    // putIfAbsent lets exactly one thread install the entry. A thread that loses the race adds
    // into the winner's counter, so no elapsed time is lost.
    AtomicLong record = total.putIfAbsent(detail, place);
    long totalElapsed = 0L;
    if (record == null) {
      place.addAndGet(elapsed);
    }
    else {
      totalElapsed = record.addAndGet(elapsed);
    }

    // Guaranteed to be atomic and lock free
    place = new AtomicLong(1); // new instance for putIfAbsent
    // The first record of a detail inserts a count of 1 and is never logged. Later calls increment
    // the count.
    record = count.putIfAbsent(detail, place);
    Long totalCount = 0L;
    if (record == null) {
      // fresh entry doesn't need logging
    }
    else {
      totalCount = record.addAndGet(1);
      // Logs every LOG_PERFORMANCE_EVERY-th call. With 100 it logs at 100, 200 and so on, showing
      // the running total that includes this call.
      if (0 == totalCount % LOG_PERFORMANCE_EVERY && LOG.isDebugEnabled()) {
        LOG.debug(new Object[] { category, detail, totalCount, totalElapsed });
    
      }
    }
  }

  /**
   * Counts a singular detail. Used for events that are not timed but may be interesting to track.
   *
   * @param detail The detail to track
   */
  public void count(String detail) {
    count(detail, 1l);
  }

  /**
   * Adds to the count number for a count-only detail. Not used for timings
   *
   * @param detail The detail to track
   * @param addition The amount to add.
   */
  public void count(String detail, long addition) {
    // Guaranteed to be atomic and lock free
    AtomicLong place = new AtomicLong(addition); // new instance for putIfAbsent
    // Count-only details share the count map with timers, so counting a timed key adds to its call
    // count.
    AtomicLong rec = count.putIfAbsent(detail, place);
    if (rec != null) {
      rec.addAndGet(addition);
    }
  }

  /**
   * Resets all counters found in this category.
   */
  public void reset() {
    // The maps are cleared one after the other, so a concurrent record can leave a key in only one
    // of them.
    total.clear();
    count.clear();
  }

  /**
   * Print all measurements of this closure (typically logged at the end of execution, but can be called any time,
   * non-destructive.
   * <p/>
   *
   * @param sb A buffer to add the measurements to.
   */
  public void print(StringBuilder sb) {
    printTimers(sb);
    printCounters(sb);
  }
  
  /**
   * Print all timings.
   * 
   * @param sb A buffer to add the timings to.
   */
  private void printTimers(StringBuilder sb) {
    boolean init = false;
    Set<Map.Entry<String, AtomicLong>> set = total.entrySet();
    for (Map.Entry<String, AtomicLong> entry : set) {
      String key = entry.getKey();
      AtomicLong value = entry.getValue();
      // The count can be missing briefly while record sits between its two map updates, in which
      // case the line is printed without a call count.
      AtomicLong counter = count.get(key);
      long count = -1L;
      if (counter != null) {
        count = counter.get();
        if (!init) {
          init = true;
          sb.append("Timers").append(CRNL);
        }
        sb.append(count).append(" calls on ");
      }
      long ns = value.get();
      // For example, 6,000,000 ns is 6.0 ms. With 3 calls this prints 2.0 ms per iteration.
      double ms = ns/NANOS_PER_MS;
      sb.append(key).append(" in ").append(ms).append("ms");
      if (count >= 1) {
        if (!init) {
          init = true;
          sb.append("Timers").append(CRNL);
        }
        sb.append(", ").append(ms/count).append("ms per iteration");
      }
      sb.append(CRNL);
    }
  }

  /**
   * Print all counters (except all timings).
   * 
   * @param sb A buffer to add the counters to.
   */
  private void printCounters(StringBuilder sb) {
   
    Set<Map.Entry<String, AtomicLong>> set = count.entrySet();
    boolean init = false; // add "Counters" line if there is one
    for (Map.Entry<String, AtomicLong> entry : set) {
      String key = entry.getKey();
      AtomicLong counter = entry.getValue();
      long count = counter.get();
      // Both populated, already been printed.
      if (total.get(key) == null) {
        if (!init) {
          init = true;
          sb.append(CRNL).append("Counters").append(CRNL);
        }
        sb.append(count).append(" calls on ").append(key).append(CRNL);
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    return sb.toString();
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "On JDK7 FindBugs thinks System.out is null")
  public void print() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    System.out.println(sb.toString());
  }

  @Override
  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // Attribute names are a prefix plus the detail key, for example "count.foo" or "nanos.foo".
    if (attribute.startsWith(COUNT)) {
      attribute = attribute.substring(COUNT_LENGTH);
      AtomicLong atomicLong = count.get(attribute);
      if (atomicLong == null) {
        throw new AttributeNotFoundException();
      }
      return atomicLong.longValue();
    }
    if (attribute.startsWith(TOTAL)) {
      attribute = attribute.substring(TOTAL_LENGTH);
      AtomicLong atomicLong = total.get(attribute);
      if (atomicLong == null) {
        throw new AttributeNotFoundException();
      }
      return atomicLong.longValue();
    }
    throw new AttributeNotFoundException();
  }

  @Override
  public AttributeList getAttributes(String[] names) {
    AttributeList list = new AttributeList();
    for (String name : names) {
      try {
        Object value = getAttribute(name);
        list.add(new Attribute(name, value));
      }
      catch (AttributeNotFoundException e) {
        // ignore
      }
      catch (MBeanException e) {
        // ignore
      }
      catch (ReflectionException e) {
        // ignore
      }
    }
    return list;
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    // Rebuilt from the current keys on each call and sorted, so new details appear as attributes
    // once they have been recorded.
    SortedSet<String> names = new TreeSet<String>();
    for (String name : total.keySet()) {
      names.add(TOTAL + name);
    }
    for (String name : count.keySet()) {
      names.add(COUNT + name);
    }
    MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[names.size()];
    Iterator<String> it = names.iterator();
    for (int i = 0; i < attrs.length; i++) {
      String name = it.next();
      attrs[i] = new MBeanAttributeInfo(name, "java.lang.Long", "Property " + name, true, false, false);
    }
    MBeanOperationInfo[] opers = { new MBeanOperationInfo("reset", "Reset performance measurements", null, "void",
        MBeanOperationInfo.ACTION) };
    return new MBeanInfo(this.getClass().getName(), category, attrs, null, opers, null);
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
      ReflectionException {
    if ("reset".equals(actionName)) {
      reset();
      return null;
    }
    // "reset" is the only operation offered in getMBeanInfo.
    throw new IllegalArgumentException();
  }

  @Override
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
      MBeanException, ReflectionException {
    // Every attribute is read-only.
    throw new InvalidAttributeValueException("Cannot set " + attribute);
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    return null;
  }

  protected boolean jmx() throws MalformedObjectNameException,
      NullPointerException,
      InstanceAlreadyExistsException,
      MBeanRegistrationException,
      NotCompliantMBeanException {
    // All instances share this single name. Because of the isRegistered check, only the first
    // instance registered on each server is exposed.
    ObjectName objectName = new ObjectName("Appian:type=Performance");
    String agentId = null;
    int registered = 0;
    // A null agent id returns every MBean server in the JVM.
    ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(agentId);
    if (servers != null) {
      for (MBeanServer server : servers) {
        if (!server.isRegistered(objectName)) {
          ObjectInstance objectInstance = server.registerMBean(this, objectName);
          if (objectInstance != null) {
            registered++;
          }
        }
      }
    }
    // True only if at least one server accepted this instance.
    return registered > 0;
  }

  private static final String COUNT = "count.";
  private static final int COUNT_LENGTH = COUNT.length();

  private static final String TOTAL = "nanos.";
  private static final int TOTAL_LENGTH = TOTAL.length();
}
