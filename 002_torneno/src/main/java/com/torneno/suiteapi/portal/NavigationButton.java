package com.torneno.suiteapi.portal;

/**
 * A tab of the portal's navigation: the path it leads to.
 */
public class NavigationButton {
  private String path;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }
}
