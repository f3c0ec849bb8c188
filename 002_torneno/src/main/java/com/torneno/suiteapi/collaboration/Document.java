/*
 * A mutable bean with one getter and one setter per field and no validation. Instances both go
 * into DocumentService and come back out of it.
 */
package com.torneno.suiteapi.collaboration;

/**
 * A document of the document management: its name and extension, size in bytes, folder, status
 * and unique identifier.
 */
public class Document {
  /**
   * The boxed fields here (id, folder id, status) stay null until set, unlike size.
   */
  private Long id;
  private String name;
  private String description;
  private String extension;
  /**
   * Size is a primitive long, so it reads 0, not null, when never set.
   */
  private long size;
  private Long folderId;
  /**
   * Status is an Integer code; this class neither defines nor checks its values.
   */
  private Integer status;
  private String uuid;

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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public Long getFolderId() {
    return folderId;
  }

  public void setFolderId(Long folderId) {
    this.folderId = folderId;
  }

  public Integer getStatus() {
    return status;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }
}
