package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;
import com.google.common.base.Objects;

/**
 * Represents a structure where it is know the value is a list with a type typeOf. This
 * therefore returns a structure of type typeOf when asked what one of its internal
 * structures is as it assumes all elements of the list will have type typeOf
 */
public class StructureTypeListLength extends StructureType {
  private final int length;
  private final Type typeOf;

  /**
   * listType must not be null. Its typeOf() is taken as the type of every element.
   */
  public StructureTypeListLength(final Type listType, final int length) {
    super(listType);
    this.typeOf = listType.typeOf();
    this.length = length;
  }

  /**
   * Indexes are 1-based, so length 3 accepts 1 to 3. A new StructureType is built on each call, so
   * results should be compared with equals, not by identity.
   */
  public Structure getStructure(final int index) {
    if ((index < 1) || (index > this.length)) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return new StructureType(this.typeOf);
  }

  public final int getLength() {
    return this.length;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("length", this.length).add("typeOf", this.typeOf).toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof StructureTypeListLength)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureTypeListLength that = (StructureTypeListLength) o;
    return (Objects.equal(this.length, that.length)) && (Objects.equal(this.typeOf, that.typeOf));
  }

  @Override
  public int hashCode() {
    return super.hashCode() + Objects.hashCode(this.length, this.typeOf);
  }
}
