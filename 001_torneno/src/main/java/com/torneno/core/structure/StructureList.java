/*
 * Holds an explicit array of element structures for a list. It hands the array's length (zero for
 * a null array) to the length-only parent, so length queries work unchanged, while element lookups
 * read the array instead of returning unknown.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;

import java.util.Arrays;

public class StructureList extends StructureListLength {

  private final Structure[] list;

  public StructureList(Structure... list) {
    super(list == null ? 0 : list.length);
    this.list = list;
  }

  @Override
  public Structure getStructure(int index) {
    // Indexes the array directly, with no range check of its own, so a position outside the array
    // throws ArrayIndexOutOfBoundsException.
    return list[index];
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureList {")
      .append("list=").append(Arrays.toString(list))
      .append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureList)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureList other = (StructureList) o;
    return Arrays.equals(list, other.list);
  }

  @Override
  public int hashCode() {
    return super.hashCode() +
      (list == null ? 0 : Arrays.hashCode(list));
  }
}
