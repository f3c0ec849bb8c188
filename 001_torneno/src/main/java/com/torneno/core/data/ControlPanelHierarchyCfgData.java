/*
 * Immutable pair of record fields, one for the selection designator and one for the unique join,
 * with a validity flag, held by ControlPanelData as its hierarchy configuration.
 */
package com.torneno.core.data;

import java.util.Objects;

public final class ControlPanelHierarchyCfgData {
  private final RecordField selectionDesignatorField;
  private final RecordField uniqueJoinField;
  /**
   * A boxed Boolean, so it may be null, which the null-safe equals and hash accept.
   */
  private final Boolean valid;

  public ControlPanelHierarchyCfgData(
      RecordField selectionDesignatorField,
      RecordField uniqueJoinField,
      Boolean valid
  ) {
    this.selectionDesignatorField = selectionDesignatorField;
    this.uniqueJoinField = uniqueJoinField;
    this.valid = valid;
  }

  public RecordField selectionDesignatorField() {
    return selectionDesignatorField;
  }

  public RecordField uniqueJoinField() {
    return uniqueJoinField;
  }

  public Boolean valid() {
    return valid;
  }

  /**
   * Every field takes part, so this class is a value object.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || obj.getClass() != this.getClass())
      return false;
    var that = (ControlPanelHierarchyCfgData) obj;
    return Objects.equals(this.selectionDesignatorField, that.selectionDesignatorField) &&
        Objects.equals(this.uniqueJoinField, that.uniqueJoinField) &&
        Objects.equals(this.valid, that.valid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(selectionDesignatorField, uniqueJoinField, valid);
  }

  @Override
  public String toString() {
    return "ControlPanelHierarchyCfgData[" +
        "selectionDesignatorField=" + selectionDesignatorField + ", " +
        "uniqueJoinField=" + uniqueJoinField + ", " +
        "valid=" + valid + ']';
  }
}
