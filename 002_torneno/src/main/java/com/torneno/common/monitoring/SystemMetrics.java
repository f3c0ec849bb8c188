/*
 * A serializable snapshot of host resources: disk partition use, load average, memory, swap, CPU
 * core count, and a list of load-average samples. reset clears both the readings and the samples.
 * resetTransientStatistics clears only the readings, and resetLoadAverageSamples clears only the
 * samples. The setters and getters read and write the fields directly, with no validation.
 */
package com.torneno.common.monitoring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SystemMetrics implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Protected so subclasses can fill the readings directly.
   */
  protected long diskPartitionUsed;
  protected long diskPartitionAvailable;
  protected double loadAverage;
  protected long memoryTotal;
  protected long memoryUsed;
  protected long swapTotal;
  protected long swapUsed;
  protected long nbCpuCores;

  protected List<Double> windowsLoadAvgSamples;

  public SystemMetrics() {
    // reset is protected and not final. An override therefore runs from this constructor before
    // any subclass field initialisers have run.
    reset();
  }

  protected void reset() {
    resetTransientStatistics();
    // The samples are replaced with a new list rather than cleared, so a list returned earlier by
    // the getter keeps its old samples.
    windowsLoadAvgSamples = new ArrayList<Double>();
  }

  /**
   * Simply reset transient statistics to default values, leaving averaging window untouched.
   */
  protected void resetTransientStatistics() {
    // Disk figures reset to 0, while every other reading resets to -1. So -1 means no value was
    // set since the last reset, but a disk value of 0 does not mean that.
    diskPartitionUsed = 0;
    diskPartitionAvailable = 0;
    loadAverage = -1;
    memoryTotal = -1;
    memoryUsed = -1;
    swapTotal = -1;
    swapUsed = -1;
    nbCpuCores = -1;
  }

  /**
   * Clear windows load average sample window.
   */
  protected void resetLoadAverageSamples() {
    windowsLoadAvgSamples = new ArrayList<Double>();
  }

  public long getDiskPartitionUsed() {
    return diskPartitionUsed;
  }

  public long getDiskPartitionAvailable() {
    return diskPartitionAvailable;
  }

  public double getLoadAverage() {
    return loadAverage;
  }

  public long getMemoryTotal() {
    return memoryTotal;
  }

  public long getMemoryUsed() {
    return memoryUsed;
  }

  public long getSwapTotal() {
    return swapTotal;
  }

  public long getSwapUsed() {
    return swapUsed;
  }

  public List<Double> getWindowsLoadAvgSamples() {
    // Returns the stored list itself, so a caller that adds to it changes this object's samples.
    return windowsLoadAvgSamples;
  }

  public void setDiskPartitionUsed(long diskPartitionUsed) {
    this.diskPartitionUsed = diskPartitionUsed;
  }

  public void setDiskPartitionAvailable(long diskPartitionAvailable) {
    this.diskPartitionAvailable = diskPartitionAvailable;
  }

  public void setLoadAverage(double loadAverage) {
    this.loadAverage = loadAverage;
  }

  public void setMemoryTotal(long memoryTotal) {
    this.memoryTotal = memoryTotal;
  }

  public void setMemoryUsed(long memoryUsed) {
    this.memoryUsed = memoryUsed;
  }

  public void setSwapTotal(long swapTotal) {
    this.swapTotal = swapTotal;
  }

  public void setSwapUsed(long swapUsed) {
    this.swapUsed = swapUsed;
  }

  public void setWindowsLoadAvgSamples(List<Double> samples) {
    // Stores the given reference as is. A null is accepted and is then returned by the getter.
    this.windowsLoadAvgSamples = samples;
  }

  public long getNbCpuCores() {
    return nbCpuCores;
  }

  public void setNbCpuCores(long nbCpuCores) {
    this.nbCpuCores = nbCpuCores;
  }
}
