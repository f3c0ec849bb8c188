package com.torneno.core.expr.portable;

/**
 * Gives the salt used when encrypting the values of an interface.
 */
public interface EncryptionSaltProvider {
  String getEncryptionSalt();
}
