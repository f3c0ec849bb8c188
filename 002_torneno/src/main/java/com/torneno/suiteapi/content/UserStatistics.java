package com.torneno.suiteapi.content;

import java.io.Serializable;

/**
 * The upload statistics over the users of the content repository.
 */
public class UserStatistics implements Serializable {

  private static final long serialVersionUID = 1L;

  private long numberOfUsersWhoHaveUploaded;

  public long getNumberOfUsersWhoHaveUploaded() {
    return numberOfUsersWhoHaveUploaded;
  }

  public void setNumberOfUsersWhoHaveUploaded(long numberOfUsersWhoHaveUploaded) {
    this.numberOfUsersWhoHaveUploaded = numberOfUsersWhoHaveUploaded;
  }
}
