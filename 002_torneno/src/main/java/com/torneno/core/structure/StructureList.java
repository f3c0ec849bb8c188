/*
 * Describes a list structure in which the structure of every element is given. The element array
 * supplies the inherited length, and a null array counts as 0. Element lookup, equality and
 * hashing add the array contents on top of the length-only parent.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Represents a structure where at least one base element is itself a list.
 */
public class StructureList extends StructureListLength {
  private final Structure[] list;

  public StructureList(final Structure... list) {
    super((list != null) ? list.length : 0);
    this.list = list;
  }

  @Override
  public Structure getStructure(final int index) {
    // This indexes the array directly from zero instead of using the parent's 1..length check, so
    // index 0 returns the first element and index length throws ArrayIndexOutOfBoundsException.
    return list[index];
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("list", list).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureList)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureList that = (StructureList) o;
    return Arrays.equals(this.list, that.list);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + ((this.list != null) ? Arrays.hashCode(this.list) : 0);
  }
}
