/*
 * Implements both the typed-value and the string encryption interfaces over one cryptographer,
 * fetched from the key store config under the encrypted-text-field alias on each call. encrypt and
 * decrypt are thin wrappers: encrypt tags the output of encryptToString with the encrypted text
 * type, and decrypt unwraps the value for decryptFromString. All of the work, the wrapping of
 * errors and the audit logging therefore happen in the string methods.
 */
package com.torneno.encryption;

import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.DecryptionAuditLogger;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.core.crypto.EncryptionStringService;
import com.torneno.core.crypto.ExecutionContext;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/**
 * Encrypts text with the key for encrypted text fields, and decrypts it back. Every decryption is
 * recorded in the audit log, with its outcome and the name of the execution context.
 */
public class EncryptionServiceImpl implements EncryptionService, EncryptionStringService {

  private final ExecutionContext executionContext;
  private final DecryptionAuditLogger decryptionAuditLogger;
  private final KeyStoreConfig keyStoreConfig;

  public EncryptionServiceImpl(ExecutionContext executionContext, DecryptionAuditLogger decryptionAuditLogger,
      KeyStoreConfig keyStoreConfig) {
    this.executionContext = executionContext;
    this.decryptionAuditLogger = decryptionAuditLogger;
    this.keyStoreConfig = keyStoreConfig;
  }

  @Override
  public TypedValue encrypt(String plaintext) throws EncryptionException {
    return new TypedValue(AppianTypeLong.ENCRYPTED_TEXT, encryptToString(plaintext));
  }

  @Override
  public String decrypt(TypedValue encrypted) throws DecryptionException {
    // The value is cast to String before decryptFromString runs, so a value of another type fails
    // here and no audit entry is written for it.
    return decryptFromString((String) encrypted.getValue());
  }

  @Override
  public String encryptToString(String plaintext) throws EncryptionException {
    try {
      return getCryptographer().encrypt(plaintext);
    } catch (Exception e) {
      // Any exception, checked or runtime, comes out as an EncryptionException that carries it as
      // the cause.
      throw new EncryptionException(e);
    }
  }

  @Override
  public String decryptFromString(String ciphertext) throws DecryptionException {
    boolean success = false;
    try {
      String plaintext = getCryptographer().decrypt(ciphertext);
      // Set only after decrypt returns, so the finally block records a failure for any exception.
      success = true;
      return plaintext;
    } catch (Exception e) {
      throw new DecryptionException(e);
    } finally {
      // Runs on both paths before the result or the exception leaves the method; if the logger
      // itself throws, its exception replaces either of them.
      decryptionAuditLogger.logDecryptionEvent(success, executionContext.getLoggedName());
    }
  }

  private Cryptographer getCryptographer() {
    return keyStoreConfig.getCryptographer(Cryptographer.KeyAlias.ENCRYPTED_TEXT_FIELD);
  }
}
