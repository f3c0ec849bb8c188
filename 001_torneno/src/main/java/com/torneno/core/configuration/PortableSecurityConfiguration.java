package com.torneno.core.configuration;

/**
 * Security settings read when an evaluation environment is built.
 */
public interface PortableSecurityConfiguration {

  /**
   * When true, decrypted text cannot be cast to other types, so it is never shown by accident.
   */
  boolean isSafeHandlingOfDecryptedTextEnabled();
}
