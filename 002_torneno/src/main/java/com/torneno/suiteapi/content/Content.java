/*
 * Mutable holder for one content object. Only the type is fixed at construction. Every other field
 * can be read and set freely, and the id stays null until it is set. Folder and Document extend it
 * with their own fields.
 */
package com.torneno.suiteapi.content;

import java.util.HashMap;
import java.util.Map;

/**
 * An object of the content repository: its id (set once created), version, type, name, unique
 * identifier, parent, security and free-form attributes.
 */
public class Content implements ContentConstants {
  private Long id;
  /**
   * A new object refers to the current version, VERSION_CURRENT (-1), until a version id is set.
   */
  private Integer versionId = VERSION_CURRENT;
  private final Integer type;
  private Integer subtype;
  private String name;
  private String uuid;
  private Long parent;
  private Integer security;
  /**
   * Starts as an empty map, so getAttributes returns null only after setAttributes is given null.
   */
  private Map<String, Object> attributes = new HashMap<String, Object>();

  public Content(Integer type) {
    this.type = type;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /**
   * The version of the content this object holds; VERSION_CURRENT for the current one.
   */
  public Integer getVersionId() {
    return versionId;
  }

  public void setVersionId(Integer versionId) {
    this.versionId = versionId;
  }

  public Integer getType() {
    return type;
  }

  public Integer getSubtype() {
    return subtype;
  }

  public void setSubtype(Integer subtype) {
    this.subtype = subtype;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public Integer getSecurity() {
    return security;
  }

  public void setSecurity(Integer security) {
    this.security = security;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, Object> attributes) {
    // Keeps the caller's map itself, so later changes to that map show through getAttributes.
    this.attributes = attributes;
  }

  @Override
  public String toString() {
    // Version, subtype, security and attributes are left out.
    return getClass().getSimpleName() + "[id=" + id + ", type=" + type + ", name=" + name + ", uuid=" + uuid + ", parent=" + parent + "]";
  }
}
