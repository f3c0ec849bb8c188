/*
 * Enumerates the fixed refresh intervals as millisecond durations, each paired with a lowercase
 * name, an INTEGER value built once at construction, and a system-only flag. Lookup by duration
 * and the name-to-value dictionary are each precomputed twice, with and without ASYNC_TIMER, so
 * callers choose between the two sets with a boolean rather than filtering at runtime. Each
 * constant can also record a product metric under its own name.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.monitoring.ProductMetricsPortableUtils;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum TimerInterval {

  /**
   * NONE has duration 0, so get(0, ...) returns it, but initTimerNameMap always leaves it out of
   * the name dictionary.
   */
  NONE(0, "none"),
  ASYNC_TIMER(625, "async_timer", true),
  TWO_AND_HALF_SECONDS(2500, "two_and_half_seconds", true),
  FIVE_SECONDS(5000, "five_seconds", true),
  TEN_SECONDS(10000, "ten_seconds", true),
  THIRTY_SECONDS(30000, "thirty_seconds"),
  ONE_MINUTE(60000, "one_minute"),
  TWO_MINUTES(120000, "two_minutes"),
  THREE_MINUTES(180000, "three_minutes"),
  FOUR_MINUTES(240000, "four_minutes"),
  FIVE_MINUTES(300000, "five_minutes"),
  TEN_MINUTES(600000, "ten_minutes"),
  THIRTY_MINUTES(1800000, "thirty_minutes"),
  SIXTY_MINUTES(3600000, "sixty_minutes");

  /**
   * As a compile-time constant this is usable inside the enum constructor, which runs before the
   * other static fields below are initialized.
   */
  private static final String METRIC_PREFIX = "localVariables.refresh.interval.";
  private final int durationMs;
  private final String name;
  private final String metricName;
  private final Value<Integer> value;
  private final boolean isSystemOnly;
  /**
   * These static maps are declared after the constants because values() must already hold every
   * constant when the init methods run; the first map omits ASYNC_TIMER, the second includes it.
   */
  private static final Map<Integer, TimerInterval> TIMER_INTERVAL_MAP = Collections.unmodifiableMap(initTimerValues(true));
  private static final Map<Integer, TimerInterval> TIMER_INTERVAL_MAP_WITH_ASYNC_GRIDS = Collections.unmodifiableMap(initTimerValues(false));
  private static final Value<ImmutableDictionary> NAME_MAP = initTimerNameMap(true);
  private static final Value<ImmutableDictionary> NAME_MAP_WITH_ASYNC_GRIDS = initTimerNameMap(false);

  public Value<Integer> getMillisValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public boolean isSystemOnly() {
    return this.isSystemOnly;
  }

  private TimerInterval(int durationMs, String name) {
    this(durationMs, name, false);
  }

  private TimerInterval(int durationMs, String name, boolean isSystemOnly) {
    this.durationMs = durationMs;
    this.name = name;
    this.metricName = METRIC_PREFIX + name;
    this.value = Type.INTEGER.valueOf(durationMs);
    this.isSystemOnly = isSystemOnly;
  }

  private static Map<Integer, TimerInterval> initTimerValues(boolean skipAsyncGrids) {
    Map<Integer, TimerInterval> values = new HashMap<Integer, TimerInterval>();
    for (TimerInterval val: TimerInterval.values()) {
      // Keeps every constant except ASYNC_TIMER when skipAsyncGrids is true; keying by durationMs
      // relies on each duration being distinct.
      if (val != ASYNC_TIMER || !skipAsyncGrids)
        values.put(val.durationMs, val);
    }
    return values;
  }

  private static Value<ImmutableDictionary> initTimerNameMap(boolean skipAsyncGrids) {
    Map<String, Value> values = new HashMap<String, Value>();
    for (TimerInterval val: TimerInterval.values()) {
      // NONE is always skipped, so with skipAsyncGrids true the dictionary holds the 12 timed
      // intervals, and 13 with it false.
      if (val != NONE && (val != ASYNC_TIMER || !skipAsyncGrids))
        values.put(val.name, val.value);
    }
    return Type.MAP.valueOf(ImmutableDictionary.of(values));
  }

  @SuppressFBWarnings("MS_EXPOSE_REP")
  public static Value<ImmutableDictionary> getNameMap(boolean includeAsyncGrids) {
    // Note the inversion: includeAsyncGrids true selects the dictionary built with skipAsyncGrids
    // false.
    if (includeAsyncGrids)
      return NAME_MAP_WITH_ASYNC_GRIDS;

    return NAME_MAP;

  }

  /**
   * Returns null for any duration not listed, for example 1000, and also for 625 when
   * includeAsyncGrids is false.
   */
  public static TimerInterval get(int durationMs, boolean includeAsyncGrids) {
    if (includeAsyncGrids)
      return TIMER_INTERVAL_MAP_WITH_ASYNC_GRIDS.get(durationMs);

    return TIMER_INTERVAL_MAP.get(durationMs);
  }

  void logProductMetricForInterval() {
    ProductMetricsPortableUtils.recordData(metricName);
  }
}
