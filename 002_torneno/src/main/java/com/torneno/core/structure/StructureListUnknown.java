package com.torneno.core.structure;

import com.torneno.core.Structure;

/**
 * Represents a structure where it is know the value is a list but its list elements are not
 * they are unknown. It does not know the length of the list either.
 */
public class StructureListUnknown extends Structure {
  /**
   * The instance shared by unknown(). The protected constructor lets subclasses add a known length
   * or elements.
   */
  private static StructureListUnknown LIST = new StructureListUnknown();

  protected StructureListUnknown() {
  }

  public static StructureListUnknown unknown() {
    return LIST;
  }

  /**
   * The four flags are final, so this class and every subclass is always a list and never a
   * scalar.
   */
  @Override
  public final boolean isScalarOnly() {
    return false;
  }

  @Override
  public final boolean isListOnly() {
    return true;
  }

  @Override
  public final boolean isEverScalar() {
    return false;
  }

  @Override
  public final boolean isEverList() {
    return true;
  }
}
