package com.torneno.common.monitoring;

/**
 * One reading of a resource: its load, and whether that load is past the target.
 */
public final class ResourcePressure {
  private final int load;
  private final boolean critical;

  public ResourcePressure(int load, boolean critical) {
    this.load = load;
    this.critical = critical;
  }

  public int getLoad() {
    return load;
  }

  public boolean isCritical() {
    return critical;
  }
}
