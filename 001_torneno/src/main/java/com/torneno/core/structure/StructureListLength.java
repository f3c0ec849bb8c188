/*
 * A list structure that knows only how many elements it has, and every valid position yields an
 * unknown structure; subclasses such as StructureList override the lookup to supply real elements.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;

import java.util.Objects;

public class StructureListLength extends StructureListUnknown {

  private final int length;

  public StructureListLength(int length) {
    this.length = length;
  }

  public final int getLength() {
    return length;
  }

  public Structure getStructure(int index) {
    // Positions are 1-based: with length 3, indexes 1 to 3 return unknown, while 0 or 4 throw.
    if (index < 1 || index > length) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return Structure.unknown();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureListLength {")
      .append("length=").append(length)
      .append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // length-only list of the same length.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StructureListLength other = (StructureListLength) o;
    return Objects.equals(length, other.length);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + Objects.hashCode(length);
  }
}
