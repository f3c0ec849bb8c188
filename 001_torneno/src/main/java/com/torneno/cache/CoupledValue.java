package com.torneno.cache;

/**
 * A value kept in a {@link CoupledCache}: it names the holders of its keys and values, the slot of
 * the values holder it fills, and which keys lead to it.
 */
public interface CoupledValue {
  CoupledElements newCoupledKeys();

  CoupledElements newCoupledValues();

  int getCoupledValueType();

  boolean isKeyedBy(CoupledKey coupledKey);
}
