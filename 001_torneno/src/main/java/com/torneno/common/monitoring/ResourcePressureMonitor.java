package com.torneno.common.monitoring;

/**
 * A named check on one resource category. Callers use isCritical to decide whether to back off.
 */
public interface ResourcePressureMonitor {

  /**
   * Composite monitors log the category by its enum name.
   */
  enum ResourceCategory {
    CPU, MEMORY, IO, NETWORK;
  }

  /**
   * @return A name useful for debugging / logging. Typically describes exactly what is being measured.
   */
  String getName();

  /**
   * @return The type of resource being measured.
   */
  ResourceCategory getResourceCategory();

  /**
   * Implementations may update internal state on each call, so check their documentation.
   * @return true if the system is considered to be under pressure based on the current load. Appropriate for use by
   * calling code to determine if back-off behavior should occur.
   */
  boolean isCritical();

}
