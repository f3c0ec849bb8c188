package com.torneno.common.crypto;

/**
 * High-level interface for decryption audit logging.
 *
 */
public interface DecryptionAuditLogger {
  static enum Actions {
    Decrypt
  }
  /**
   * Records one Decrypt action per call, with whether it succeeded.
   */
  void logDecryptionEvent(boolean success, String context);


}
