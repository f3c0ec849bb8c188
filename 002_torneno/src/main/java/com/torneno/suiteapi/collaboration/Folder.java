/*
 * A mutable bean with one getter and one setter per field and no checks. SORT_BY_NAME is the only
 * sort code it defines.
 */
package com.torneno.suiteapi.collaboration;

/**
 * A folder of the document management, in a knowledge center.
 */
public class Folder {
  /**
   * Sorts folders by their name.
   */
  public static final int SORT_BY_NAME = 1;

  /**
   * The id, parent folder id and knowledge center id are boxed, so each can be null; nothing in
   * this class requires them to be set.
   */
  private Long id;
  private Long parentFolderId;
  private String name;
  /**
   * Both flags are primitive booleans and so read false until they are set.
   */
  private boolean searchable;
  private boolean inheritSecurityFromParent;
  private Long knowledgeCenterId;
  private String uuid;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getParentFolderId() {
    return parentFolderId;
  }

  public void setParentFolderId(Long parentFolderId) {
    this.parentFolderId = parentFolderId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public boolean isInheritSecurityFromParent() {
    return inheritSecurityFromParent;
  }

  public void setInheritSecurityFromParent(boolean inheritSecurityFromParent) {
    this.inheritSecurityFromParent = inheritSecurityFromParent;
  }

  public Long getKnowledgeCenterId() {
    return knowledgeCenterId;
  }

  public void setKnowledgeCenterId(Long knowledgeCenterId) {
    this.knowledgeCenterId = knowledgeCenterId;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }
}
