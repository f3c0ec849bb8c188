package com.torneno.suiteapi.type;

import com.torneno.type.AppianTypeLong;

import java.io.Serializable;

/**
 * The structural properties of a datatype: its id, the types it derives from, its list type and its
 * flags. {@link Datatype} adds the names, descriptions and properties.
 */
public class DatatypeProperties implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private Long base;
  private Long foundation;
  private Long typeof;
  private Long list;
  private int flags;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  /**
   * The id of the type this type is directly derived from.
   */
  public Long getBase() {
    return base;
  }

  public void setBase(Long base) {
    this.base = base;
  }

  /**
   * The id of the built-in type at the root of the derivation chain: LIST for list types, RECORD
   * for record types, UNION for union types.
   */
  public Long getFoundation() {
    return foundation;
  }

  public void setFoundation(Long foundation) {
    this.foundation = foundation;
  }

  /**
   * For a list type, the id of its item type; for any other type, its own id.
   */
  public Long getTypeof() {
    return typeof;
  }

  public void setTypeof(Long typeof) {
    this.typeof = typeof;
  }

  /**
   * The id of the list type whose items are of this type.
   */
  public Long getList() {
    return list;
  }

  public void setList(Long list) {
    this.list = list;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * True when every bit of the given flag is set.
   */
  public boolean hasFlag(int flag) {
    return (flags & flag) == flag;
  }

  public boolean isListType() {
    return AppianTypeLong.LIST.equals(foundation);
  }

  public boolean isRecordType() {
    return AppianTypeLong.RECORD.equals(foundation);
  }

  public boolean isUnionType() {
    return AppianTypeLong.UNION.equals(foundation);
  }
}
