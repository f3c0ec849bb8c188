package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.google.common.base.Objects;

/**
 * Represents a structure where it is know the value is a list but its list elements are not
 * they are unknown. It does know the length of the list though.
 */
public class StructureListLength extends StructureListUnknown {
  private final int length;

  /**
   * The length is not checked. With a zero or negative length, every index is out of range in
   * getStructure.
   */
  public StructureListLength(final int length) {
    this.length = length;
  }

  public final int getLength() {
    return this.length;
  }

  /**
   * Indexes are 1-based, so length 3 accepts 1 to 3. Each in-range element reports an unknown
   * structure.
   */
  public Structure getStructure(final int index) {
    if ((index < 1) || (index > this.length)) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return Structure.unknown();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("length", this.length).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureListLength)) {
      return false;
    }
    StructureListLength that = (StructureListLength) o;
    return (Objects.equal(this.length, that.length));
  }

  @Override
  public int hashCode() {
    return super.hashCode() + Objects.hashCode(this.length);
  }
}
