package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Represents a structure where it is know the value is a list and that its members are
 * not lists, but the contents of the list have a specific type
 */
public class StructureTypeList extends StructureTypeListLength {
  private final Structure[] list;

  /**
   * A null list gives length 0. Each entry holds one element's structure, which may be more
   * specific than the element type the parent reports.
   */
  public StructureTypeList(final Type listType, final Structure... list) {
    super(listType, (list != null) ? list.length : 0);
    this.list = list;
  }

  @Override
  public Structure getStructure(final int index) {
    return list[index];
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("list", list).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureTypeList)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureTypeList that = (StructureTypeList) o;
    return Arrays.equals(this.list, that.list);
  }

  @Override
  public int hashCode() {
    // Combines the parent's type and length hash with the element hashes. A null array adds 0.
    return super.hashCode() + ((this.list != null) ? Arrays.hashCode(this.list) : 0);
  }
}
