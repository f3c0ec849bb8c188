package com.torneno.suiteapi.encryption;

import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Encrypts text into a value of the encrypted text type, and decrypts such values back into text.
 */
public interface EncryptionService {

  /**
   * The plaintext, which may hold any characters, as an encrypted text value.
   */
  TypedValue encrypt(String plaintext) throws EncryptionException;

  /**
   * The text of an encrypted text value.
   */
  String decrypt(TypedValue encrypted) throws DecryptionException;
}
