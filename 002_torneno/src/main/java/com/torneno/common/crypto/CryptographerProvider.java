package com.torneno.common.crypto;

/**
 * A component that can provide a Cryptographer.
 *
 */
public interface CryptographerProvider {
  Cryptographer get();
}
