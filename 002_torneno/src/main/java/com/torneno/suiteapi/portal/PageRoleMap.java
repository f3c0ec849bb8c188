package com.torneno.suiteapi.portal;

/**
 * Who holds which role on a page: administrators, editors and viewers by username, and the
 * groups of administrators and editors by id.
 */
public class PageRoleMap {
  private String[] administrators;
  private String[] editors;
  private String[] viewers;
  private Long[] administratorGroups;
  private Long[] editorGroups;

  public String[] getAdministrators() {
    return administrators;
  }

  public void setAdministrators(String[] administrators) {
    this.administrators = administrators;
  }

  public String[] getEditors() {
    return editors;
  }

  public void setEditors(String[] editors) {
    this.editors = editors;
  }

  public String[] getViewers() {
    return viewers;
  }

  public void setViewers(String[] viewers) {
    this.viewers = viewers;
  }

  public Long[] getAdministratorGroups() {
    return administratorGroups;
  }

  public void setAdministratorGroups(Long[] administratorGroups) {
    this.administratorGroups = administratorGroups;
  }

  public Long[] getEditorGroups() {
    return editorGroups;
  }

  public void setEditorGroups(Long[] editorGroups) {
    this.editorGroups = editorGroups;
  }
}
