/*
 * Orders propagation cycles by a long ordinal. A Generator hands out 1, 2, 3 and so on from an
 * atomic counter, so the ids from one Generator are distinct and increasing, even across threads.
 * INITIAL, with ordinal 0, sorts before all of them.
 */
package com.torneno.core.expr.signal;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public final class PropagationCycleId implements Serializable, Comparable<PropagationCycleId> {

  private final long ordinal;
  private final long timestamp;

  public static final PropagationCycleId INITIAL = new PropagationCycleId(0);

  public static class Generator {

    private final AtomicLong incrementer = new AtomicLong(1L);

    public PropagationCycleId generateNext() {
      return new PropagationCycleId(incrementer.getAndIncrement());
    }
  }

  private PropagationCycleId(long ordinal) {
    this.ordinal = ordinal;
    this.timestamp = System.currentTimeMillis();
  }

  @Override
  public String toString() {
    return String.format("", ordinal);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Equality and hashing use only the ordinal, and the timestamp set at construction takes no
    // part. Two ids with the same ordinal are therefore equal.
    result = prime * result + (int) (ordinal ^ (ordinal >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    PropagationCycleId other = (PropagationCycleId) obj;
    return ordinal == other.ordinal;
  }

  @Override
  public int compareTo(PropagationCycleId o) {
    return Long.compare(ordinal, o.ordinal);
  }

  public boolean isBefore(PropagationCycleId other) {
    return compareTo(other) < 0;
  }

}
