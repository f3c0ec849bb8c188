package com.torneno.common.crypto;

/**
 * Sets up a pair of {@link Cryptographer} factory methods for caller's convenience.
 *
 */
public interface CryptographerFactory<T> {
  /**
   * CharsetsFallbackCryptographer picks between these two by its isConsistent flag.
   */
  Cryptographer buildConsistentCryptographer(T passphrase);

  Cryptographer buildCryptographer(T passphrase);
}
