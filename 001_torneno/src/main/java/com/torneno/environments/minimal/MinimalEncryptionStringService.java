/*
 * Passes strings through unchanged in both directions, so encryptToString and decryptFromString
 * return their input as is and never throw.
 */
package com.torneno.environments.minimal;

import com.torneno.core.crypto.EncryptionStringService;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

public class MinimalEncryptionStringService implements EncryptionStringService {
  @Override
  public String encryptToString(String plaintext) throws EncryptionException {
    return plaintext;
  }

  @Override
  public String decryptFromString(String myCypherText) throws DecryptionException {
    return myCypherText;
  }
}
