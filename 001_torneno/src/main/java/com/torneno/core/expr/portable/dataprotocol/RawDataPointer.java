/*
 * Wraps a pointer's text as given and uses that text alone for equality, hashing and toString, so
 * two pointers with equal text can stand in for each other as map keys.
 */
package com.torneno.core.expr.portable.dataprotocol;

import java.io.Serializable;
import java.util.Objects;

/**
 * A {@link DataPointer} that holds its text form as given.
 */
public final class RawDataPointer implements DataPointer, Serializable {
  private static final long serialVersionUID = 1L;

  private final String value;

  public RawDataPointer(String value) {
    this.value = value;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    // Because the class is final, only another RawDataPointer can match, and two pointers built
    // with null text are equal through Objects.equals.
    return o instanceof RawDataPointer && Objects.equals(value, ((RawDataPointer) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
