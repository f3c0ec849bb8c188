/*
 * Builds a new EncryptionServiceImpl on every call, fetching the audit logger and key store config
 * beans from the application context each time.
 */
package com.torneno.core.type.encrypted;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.DecryptionAuditLogger;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.core.crypto.ExecutionContext;
import com.torneno.encryption.EncryptionServiceImpl;
import com.torneno.suiteapi.encryption.EncryptionService;

public class EncryptionServiceProvider {

  /**
   * Without a context, the SAIL component context is used.
   */
  public EncryptionService get() {
    return get(ExecutionContext.SAIL_COMPONENT);
  }

  public EncryptionService get(ExecutionContext context) {
    return new EncryptionServiceImpl(context, ApplicationContextHolder.getBean(DecryptionAuditLogger.class),
        ApplicationContextHolder.getBean(KeyStoreConfig.class));
  }
}
