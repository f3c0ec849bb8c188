package com.torneno.suiteapi.personalization;

/**
 * A user of the system: the name the user signs in with and the name shown for the user.
 */
public class User {

  private String username;
  private String displayName;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
