package com.torneno.suiteapi.process.analytics2;

/**
 * A threshold of a report: values past it are marked with an icon, named in the report file and
 * stored as the icon's content id.
 */
public class Threshold {
  private String defaultIconName;
  private Long icon;

  public String getDefaultIconName() {
    return defaultIconName;
  }

  public void setDefaultIconName(String defaultIconName) {
    this.defaultIconName = defaultIconName;
  }

  public Long getIcon() {
    return icon;
  }

  public void setIcon(Long icon) {
    this.icon = icon;
  }
}
