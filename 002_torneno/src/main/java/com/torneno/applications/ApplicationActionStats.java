/*
 * Holds five long counts of application actions, each read through a getter; only the offline and
 * starred counts have setters in this class.
 */
package com.torneno.applications;

/**
 * Counts of the actions the applications offer.
 */
public class ApplicationActionStats {
  /**
   * Each count starts at zero when the object is created.
   */
  private long totalActionCount;
  private long offlineActionCount;
  private long starredActionCount;
  private long totalApplicationsWithActions;
  private long maximumActionsPerApplication;

  public long getTotalActionCount() {
    return totalActionCount;
  }

  public long getOfflineActionCount() {
    return offlineActionCount;
  }

  /**
   * No bounds are checked, so a negative count is stored as given.
   */
  public void setOfflineActionCount(long offlineActionCount) {
    this.offlineActionCount = offlineActionCount;
  }

  public long getStarredActionCount() {
    return starredActionCount;
  }

  public void setStarredActionCount(long starredActionCount) {
    this.starredActionCount = starredActionCount;
  }

  public long getTotalApplicationsWithActions() {
    return totalApplicationsWithActions;
  }

  public long getMaximumActionsPerApplication() {
    return maximumActionsPerApplication;
  }
}
