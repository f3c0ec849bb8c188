/*
 * A serializable holder of one long count of users, zero until set;
 * StatisticsService.getGeneralUserDownloadStatistics returns it.
 */
package com.torneno.suiteapi.collaboration;

import java.io.Serializable;

/**
 * The download statistics over the users of the document management.
 */
public class UserStatistics implements Serializable {

  /**
   * A fixed serialization version id.
   */
  private static final long serialVersionUID = 1L;

  private long numberOfUsersWhoHaveDownloaded;

  public long getNumberOfUsersWhoHaveDownloaded() {
    return numberOfUsersWhoHaveDownloaded;
  }

  public void setNumberOfUsersWhoHaveDownloaded(long numberOfUsersWhoHaveDownloaded) {
    this.numberOfUsersWhoHaveDownloaded = numberOfUsersWhoHaveDownloaded;
  }
}
