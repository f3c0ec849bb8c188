/*
 * Carries a portlet as a mutable bean with no logic: each field has a plain getter and setter,
 * none is checked, and unset fields stay null or false. PortletService.createPortlet stores one
 * and returns its id, which PageService.addPortlet then takes to place it on a page.
 */
package com.torneno.suiteapi.portal;

import java.sql.Timestamp;
import java.util.Map;

/**
 * A portlet of the portal: a box of a page, of a portlet type, shown in a frame, set up by its
 * parameters.
 */
public class Portlet {
  /**
   * Null until set; the id PortletService.createPortlet returns is the one to pass to
   * PageService.addPortlet.
   */
  private Long id;
  private String name;
  private String creator;
  private Timestamp dateCreated;
  private boolean isPublic;
  private boolean shareable;
  private boolean inheritsSecurity;
  private String frame;
  private String portletType;
  /**
   * Keyed by parameter name; the getter and setter hand over this map itself, so a caller's later
   * changes to it show here.
   */
  private Map<String, Object> parameters;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public Timestamp getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Timestamp dateCreated) {
    this.dateCreated = dateCreated;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  public boolean isShareable() {
    return shareable;
  }

  public void setShareable(boolean shareable) {
    this.shareable = shareable;
  }

  public boolean isInheritsSecurity() {
    return inheritsSecurity;
  }

  public void setInheritsSecurity(boolean inheritsSecurity) {
    this.inheritsSecurity = inheritsSecurity;
  }

  public String getFrame() {
    return frame;
  }

  public void setFrame(String frame) {
    this.frame = frame;
  }

  public String getPortletType() {
    return portletType;
  }

  public void setPortletType(String portletType) {
    this.portletType = portletType;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
  }
}
