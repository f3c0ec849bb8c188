package com.torneno.common.monitoring;

import java.io.Serializable;

/**
 * Counts of the users, the active ones and the active system administrators, as the user metrics
 * log reports them.
 */
public class UserStats implements Serializable {

  private static final long serialVersionUID = 1L;

  private long totalUsers;
  private long activeUsers;
  private long activeSystemAdmins;

  public long getTotalUsers() {
    return totalUsers;
  }

  public void setTotalUsers(long totalUsers) {
    this.totalUsers = totalUsers;
  }

  public long getActiveUsers() {
    return activeUsers;
  }

  public void setActiveUsers(long activeUsers) {
    this.activeUsers = activeUsers;
  }

  public long getActiveSystemAdmins() {
    return activeSystemAdmins;
  }

  public void setActiveSystemAdmins(long activeSystemAdmins) {
    this.activeSystemAdmins = activeSystemAdmins;
  }
}
