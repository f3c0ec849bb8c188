/*
 * Carries a portal page as a mutable bean with no logic: every field has a plain getter and
 * setter, and nothing is checked. Unset fields keep Java's null, 0 or false. PageService takes it
 * in createPage and hands it back from getPage.
 */
package com.torneno.suiteapi.portal;

import java.sql.Timestamp;

/**
 * A page of the portal: its portlets laid out in zones by a template, who made it and who
 * may see it.
 */
public class Page {
  /**
   * Null until set; PageService.createPage returns the id the stored page gets, and the other
   * PageService calls find the page by it.
   */
  private Long id;
  /**
   * AdministrationService.getSystemPageId maps this uuid to a system page's id.
   */
  private String uuid;
  private int type;
  private String name;
  private String description;
  private String creator;
  private Timestamp dateCreated;
  private boolean isPublic;
  private boolean approvalRequired;
  private int zoneCount;
  private String template;
  /**
   * Portlets at two levels of nesting; PageService.addPortlet places a portlet by a zone and an
   * index. The getter returns this array itself, so writes through it change the page.
   */
  private Portlet[][] portlets;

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

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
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

  public boolean isApprovalRequired() {
    return approvalRequired;
  }

  public void setApprovalRequired(boolean approvalRequired) {
    this.approvalRequired = approvalRequired;
  }

  public int getZoneCount() {
    return zoneCount;
  }

  public void setZoneCount(int zoneCount) {
    this.zoneCount = zoneCount;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public Portlet[][] getPortlets() {
    return portlets;
  }

  public void setPortlets(Portlet[][] portlets) {
    this.portlets = portlets;
  }
}
