package com.torneno.suiteapi.process.analytics2;

/**
 * A column of a report: its id within the report, the string id that queries name it by, its
 * label, whether it is shown, the token of the formatting of its values and the path its values
 * drill down to.
 */
public class Column {
  private int localId;
  private String stringId;
  private String name;
  private boolean show = true;
  private String formatToken;
  private String drillPath;

  public int getLocalId() {
    return localId;
  }

  public void setLocalId(int localId) {
    this.localId = localId;
  }

  public String getStringId() {
    return stringId;
  }

  public void setStringId(String stringId) {
    this.stringId = stringId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean getShow() {
    return show;
  }

  public void setShow(boolean show) {
    this.show = show;
  }

  public String getFormatToken() {
    return formatToken;
  }

  public void setFormatToken(String formatToken) {
    this.formatToken = formatToken;
  }

  public String getDrillPath() {
    return drillPath;
  }

  public void setDrillPath(String drillPath) {
    this.drillPath = drillPath;
  }
}
