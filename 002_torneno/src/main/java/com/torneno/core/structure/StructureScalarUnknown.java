package com.torneno.core.structure;

import com.torneno.core.Structure;

/**
 * Represents a structure where it is know the value is a scalar but its contents are not
 * they are unknown.
 */
public class StructureScalarUnknown extends Structure {
  /**
   * The single instance handed out by unknown(). Subclasses can still create their own through the
   * protected constructor.
   */
  private static StructureScalarUnknown SCALAR = new StructureScalarUnknown();

  protected StructureScalarUnknown() {
  }

  public static StructureScalarUnknown unknown() {
    return SCALAR;
  }

  /**
   * Final flags: this class and any subclass is always a scalar and never a list.
   */
  @Override
  public final boolean isScalarOnly() {
    return true;
  }

  @Override
  public final boolean isListOnly() {
    return false;
  }

  @Override
  public final boolean isEverScalar() {
    return true;
  }

  @Override
  public final boolean isEverList() {
    return false;
  }

}
