package com.torneno.core.expr;

/**
 * A capability an evaluation may use that affects whether its result can be reused, such as
 * drawing random numbers. Each has its own bit, so the capabilities an evaluation used fit in one
 * mask.
 */
public enum Capability {
  RANDOM;

  public int getBitmask() {
    return 1 << ordinal();
  }
}
