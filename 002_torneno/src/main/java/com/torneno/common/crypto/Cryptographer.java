/*
 * Defines the encrypt and decrypt contract shared by cryptographers, plus enums naming the
 * encryption types and the key aliases that select them. Each alias carries an encryption type and
 * whether plaintext is compressed first.
 */
package com.torneno.common.crypto;

import java.io.OutputStream;

/**
 * The primary service for encrypting/decrypting data.
 *
 */
public interface Cryptographer {
  public enum EncryptionType {
    NONE,
    OPENPGP,
    OPENPGP_CONSISTENT
  }

  public enum KeyAlias {
    PASSWORD,
    OPAQUE_URL(EncryptionType.OPENPGP_CONSISTENT),
    SAVE_VALUE(EncryptionType.OPENPGP_CONSISTENT, true),
    BINDINGS,
    SYSTEMWIDE_CREDENTIAL,
    REMEMBER_ME_SCS_TOKEN,
    ENCRYPTED_TEXT_FIELD,
    ENCRYPTED_FILE;

    final EncryptionType type;
    final boolean compressBeforeEncryption;

    /**
     * The shorter constructors chain to the full one, so aliases without arguments use OPENPGP
     * without compression, only SAVE_VALUE compresses, and only OPAQUE_URL and SAVE_VALUE use
     * OPENPGP_CONSISTENT.
     */
    private KeyAlias() {
      this(EncryptionType.OPENPGP, false);
    }

    private KeyAlias(EncryptionType type) {
      this(type, false);
    }

    private KeyAlias(EncryptionType type, boolean compressBeforeEncryption) {
      this.type = type;
      this.compressBeforeEncryption = compressBeforeEncryption;
    }
  }

  String encrypt(String plaintext) throws Exception;

  String decrypt(String ciphertext) throws Exception;

  OutputStream encryptOutputStream(OutputStream outputStream) throws Exception;

  String encrypt(String plaintext, boolean urlSafe) throws Exception;

  String decrypt(String ciphertext, boolean urlSafe) throws Exception;
}
