/*
 * A typed list structure of fixed length. The element type is taken from the list type's typeOf
 * once, at construction, and each valid position yields a new structure of that element type.
 */
package com.torneno.core.structure;

import com.torneno.core.Structure;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.Objects;

public class StructureTypeListLength extends StructureType {

  private final Type typeOf;
  private final int length;

  public StructureTypeListLength(Type listType, int length) {
    super(listType);
    this.typeOf = listType.typeOf();
    this.length = length;
  }

  public Structure getStructure(int index) {
    // Positions are 1-based: with length 2, indexes 1 and 2 each return a fresh StructureType of
    // the element type, while 0 or 3 throw.
    if (index < 1 || index > length) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return new StructureType(typeOf);
  }

  public final int getLength() {
    return length;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StructureTypeListLength {")
      .append("typeOf=").append(typeOf)
      .append(", length=").append(length)
      .append("}");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructureTypeListLength)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    StructureTypeListLength other = (StructureTypeListLength) o;
    // After the parent comparison passes, the length and the element type must also match.
    return Objects.equals(length, other.length) && Objects.equals(typeOf, other.typeOf);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + PortableHashCodeBuilder.hash(length, typeOf);
  }
}
