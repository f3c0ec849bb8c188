package com.torneno.suiteapi.applications;

import java.io.Serializable;

/**
 * An application: a named set of objects and the actions its users may start.
 */
public class Application implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Sorts applications by their name.
   */
  public static final int COLUMN_NAME = 1;

  private String uuid;
  private String displayName;
  private ApplicationAction[] actions = new ApplicationAction[0];

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * The name shown to the users, in their locale.
   */
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public ApplicationAction[] getActions() {
    return actions;
  }

  public void setActions(ApplicationAction[] actions) {
    this.actions = actions;
  }
}
