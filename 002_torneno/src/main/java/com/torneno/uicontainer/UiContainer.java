package com.torneno.uicontainer;

/**
 * A stored user interface: an object with a name and a uuid that holds the expression the
 * interface is built from.
 */
public class UiContainer {

  private Long id;
  private String uuid;
  private String name;
  private String uiExpr;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUiExpr() {
    return uiExpr;
  }

  public void setUiExpr(String uiExpr) {
    this.uiExpr = uiExpr;
  }
}
