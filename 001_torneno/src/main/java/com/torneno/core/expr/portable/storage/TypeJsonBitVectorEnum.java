package com.torneno.core.expr.portable.storage;

/**
 * The parts a type may be written with in JSON; each has its own bit, so {@link TypeJsonEnum}
 * combines them into a mask.
 */
public enum TypeJsonBitVectorEnum {
  ID,
  XSD,
  QNAME,
  LOCAL,
  TRANSIENT_QNAME;

  private final int mask = 1 << ordinal();

  public int mask() {
    return mask;
  }
}
