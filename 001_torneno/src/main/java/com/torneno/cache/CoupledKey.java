package com.torneno.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key of a {@link CoupledCache}: the slot of the keys holder it stands for and the key in that
 * slot. Two coupled keys are equal when both are, however each holds its key.
 */
public abstract class CoupledKey implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int keyType;

  protected CoupledKey(int keyType) {
    this.keyType = keyType;
  }

  public int getKeyType() {
    return keyType;
  }

  public abstract Object getKey();

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CoupledKey)) {
      return false;
    }
    CoupledKey other = (CoupledKey) o;
    return keyType == other.keyType && Objects.equals(getKey(), other.getKey());
  }

  @Override
  public final int hashCode() {
    return 31 * keyType + Objects.hashCode(getKey());
  }

  @Override
  public String toString() {
    return keyType + ":" + getKey();
  }
}
