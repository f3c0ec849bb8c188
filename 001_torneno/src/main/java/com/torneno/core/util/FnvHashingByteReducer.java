/*
 * Supplies 64-bit FNV-style hashing steps: start from init's offset basis, then fold in each byte
 * with reduce, which XORs the byte into the hash before multiplying by the prime, wrapping on
 * overflow.
 */
package com.torneno.core.util;

public final class FnvHashingByteReducer {
  private static FnvHashingByteReducer INSTANCE = null;
  private static final long FNV_OFFSET_BASIS_64 = 0xCBF29CE484222325L;
  private static final long FNV_PRIME_64 = 1099511628211L;

  public static FnvHashingByteReducer getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new FnvHashingByteReducer();
    }
    return INSTANCE;
  }

  private FnvHashingByteReducer() { }

  public long init() {
    return FNV_OFFSET_BASIS_64;
  }

  public long reduce(long hash, byte b) {
    return (hash ^ b) * FNV_PRIME_64;
  }
}
