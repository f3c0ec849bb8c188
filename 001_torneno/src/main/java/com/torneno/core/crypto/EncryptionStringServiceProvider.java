package com.torneno.core.crypto;

/**
 * Gives the service that encrypts and decrypts text values for an execution context.
 */
public interface EncryptionStringServiceProvider {
  EncryptionStringService getEncryptionStringService(ExecutionContext context);
}
