package com.torneno.core.crypto;

/**
 * Gives the Cryptographer for a key, for the environment the engine runs in.
 */
public interface CryptographerSupplier {
  Cryptographer getCryptographer(KeyAlias keyAlias);
}
