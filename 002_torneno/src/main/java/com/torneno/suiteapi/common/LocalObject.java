/*
 * Identifies one object by a kind code plus either a numeric or a string id; each two-argument
 * constructor fills one id and leaves the other null. Equality and hashing use all three fields,
 * so instances can serve as keys in maps and sets.
 */
package com.torneno.suiteapi.common;

import com.torneno.core.expr.portable.PortableLocalObject;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names an object of the suite by its kind (see ObjectTypeMapping) and its id: a number for groups,
 * documents, folders and process objects, a string for users and e-mail addresses.
 */
public class LocalObject implements PortableLocalObject, Serializable {

  private static final long serialVersionUID = 1L;

  private Integer type;
  private Long id;
  private String stringId;

  public LocalObject() {
  }

  public LocalObject(Integer type, Long id) {
    this.type = type;
    this.id = id;
  }

  public LocalObject(Integer type, String stringId) {
    this.type = type;
    this.stringId = stringId;
  }

  @Override
  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getStringId() {
    return stringId;
  }

  public void setStringId(String stringId) {
    this.stringId = stringId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocalObject that = (LocalObject) o;
    // All three fields must match, so an object with a kind and a number never equals one that
    // also carries a string id.
    return Objects.equals(type, that.type) && Objects.equals(id, that.id) && Objects.equals(stringId, that.stringId);
  }

  @Override
  public int hashCode() {
    // The fields are mutable and are hashed here, so changing one while the object sits in a
    // hash-based set or map leaves it unfindable there.
    return Objects.hash(type, id, stringId);
  }

  @Override
  public String toString() {
    return "LocalObject[type=" + type + ", id=" + (stringId != null ? stringId : id) + "]";
  }
}
