/*
 * Combines several component pressure monitors under one name and resource category. isCritical
 * polls each component, logs its load, and reports critical when at least one component's reading
 * is critical.
 */
package com.torneno.common.monitoring;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeResourcePressureMonitor implements ResourcePressureMonitor {

  private static final Logger LOG = LoggerFactory.getLogger(CompositeResourcePressureMonitor.class);

  private final String name;
  private final ResourceCategory resourceCategory;
  private final List<ResourcePressureComponentMonitor> pressureComponentMonitors;

  public CompositeResourcePressureMonitor(
      String name,
      ResourceCategory resourceCategory,
      List<ResourcePressureComponentMonitor> pressureComponentMonitors) {
    this.name = name;
    this.resourceCategory = resourceCategory;
    // Read-only view of the caller's list, so this class cannot change it, but later changes the
    // caller makes to that list still show through.
    this.pressureComponentMonitors = Collections.unmodifiableList(pressureComponentMonitors);
  }

  public CompositeResourcePressureMonitor(
      String name,
      ResourceCategory resourceCategory,
      ResourcePressureComponentMonitor ... pressureComponentMonitors) {
    this(name, resourceCategory, Arrays.asList(pressureComponentMonitors));
  }

  @Override
  public final String getName() { return name; }

  @Override
  public final ResourceCategory getResourceCategory() { return resourceCategory; }

  @Override
  public final boolean isCritical() {

    boolean anyComponentIsCritical = false;
    // The loop never stops early: every component is polled on each call, which matters for
    // components such as the GC time monitor whose getPressure moves its own baseline.
    for (ResourcePressureComponentMonitor pressureMonitor : pressureComponentMonitors) {
      ResourcePressure pressure = pressureMonitor.getPressure();
      if (pressure.isCritical()) {
        LOG.warn(resourceCategory.name() + " pressure is critical as measured by " + pressureMonitor.getName() + " : " + pressure.getLoad());
        anyComponentIsCritical = true;
      } else {
        LOG.trace(resourceCategory.name() + " pressure is ok as measured by " + pressureMonitor.getName() + " : " + pressure.getLoad());
      }
    }

    // With an empty component list this stays false.
    return anyComponentIsCritical;

  }

}
