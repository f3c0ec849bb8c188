package com.torneno.core.type.encrypted;

import com.torneno.core.type.Cast;
import com.torneno.suiteapi.encryption.EncryptionService;

/**
 * Casts between encrypted and null-encrypted versions of a field
 **/
public abstract class EncryptedCast extends Cast {

  /**
   * The provider is kept only to build the service on first use.
   */
  private EncryptionServiceProvider encryptionServiceProvider;
  private EncryptionService         encryptionService;

  /**
   * constructor
   */
  public EncryptedCast(EncryptionServiceProvider encryptionServiceProvider) {
    this.encryptionServiceProvider = encryptionServiceProvider;
  }

  protected EncryptionService getEncryptionService() {
    // The service is created lazily on the first call and then reused by this instance for all
    // later casts.
    if (encryptionService == null) {
      encryptionService = encryptionServiceProvider.get();
    }
    return encryptionService;
  }

}
